package oracle.ucp.jdbc;

/**
 * Stand-in for the Universal Connection Pool's statistics, the type that {@link PoolDataSource}
 * names; the stand-in pool makes none.
 */
public interface JDBCConnectionPoolStatistics {
}
