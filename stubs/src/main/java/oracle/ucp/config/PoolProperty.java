package oracle.ucp.config;

/**
 * Stand-in for the Universal Connection Pool's indexed pool property key.
 */
public interface PoolProperty {
}
