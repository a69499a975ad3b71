package oracle.ucp.jdbc;

/**
 * Stand-in for the Universal Connection Pool's initialization callback, the type that
 * {@link PoolDataSource} names; the stand-in pool calls none.
 */
public interface ConnectionInitializationCallback {
}
