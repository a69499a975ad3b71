package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the Universal Connection Pool's initialization callback: the stand-in pool calls it
 * on every new physical connection before the connection is first lent.
 */
public interface ConnectionInitializationCallback {
    void initialize(Connection connection) throws SQLException;
}
