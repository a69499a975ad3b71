package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.jdbc.pools.JDBCPool;

/**
 * A data source of a pool: its identifier, its pool's settings, and connections from the pool
 * that work in its schema (the pool user's own schema when the identifier names none).
 */
public class DataSourceTarget {
    private final DataSourceIdentifier id;
    private final SecureConfiguration conf;
    private final JDBCPool pool;

    protected DataSourceTarget(DataSourceIdentifier id, SecureConfiguration conf, JDBCPool pool) {
        this.id = id;
        this.conf = conf;
        this.pool = pool;
    }

    public DataSourceIdentifier id() {
        return id;
    }

    public SecureConfiguration conf() {
        return conf;
    }

    /**
     * @return the pool, whose connections work in the pool user's own schema
     */
    public JDBCPool pool() {
        return pool;
    }

    /**
     * @return a connection of the pool, working in this data source's schema; the caller closes
     *         it to give it back
     */
    public Connection getConnection() throws SQLException {
        Connection connection = pool.getConnection();
        if (id.schema() != null) {
            try {
                connection.setSchema(id.schema());
            } catch (SQLException | RuntimeException e) {
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
