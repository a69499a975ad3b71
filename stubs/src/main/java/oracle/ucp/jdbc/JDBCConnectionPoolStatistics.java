package oracle.ucp.jdbc;

/**
 * Stand-in for the Universal Connection Pool's statistics: a snapshot of the pool's counts.
 */
public interface JDBCConnectionPoolStatistics {
    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();
}
