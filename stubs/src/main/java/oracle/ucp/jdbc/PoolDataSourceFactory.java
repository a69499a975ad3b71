package oracle.ucp.jdbc;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the Universal Connection Pool's factory: makes a new, empty pool data source. Set
 * its URL, user and password; connections come from the JDBC driver that accepts the URL.
 */
public final class PoolDataSourceFactory {
    private PoolDataSourceFactory() {
    }

    public static PoolDataSource getPoolDataSource() {
        return (PoolDataSource) Proxy.newProxyInstance(PoolDataSource.class.getClassLoader(),
                new Class<?>[] { PoolDataSource.class }, new ConnectionPool());
    }
}
