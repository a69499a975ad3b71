package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections to the schemas that are enabled for REST access.
 */
public interface JDBCDataSource {
    /**
     * @param alias the URL alias of a schema
     * @return a connection working in that schema; the caller closes it
     * @throws SQLException when no enabled schema has the alias or no connection can be had
     */
    Connection getConnectionByAlias(String alias) throws SQLException;
}
