package oracle.ucp;

/**
 * Stand-in for the Universal Connection Pool's connection affinity callback, the type that the
 * pool data source names; the stand-in pool keeps none.
 */
public interface ConnectionAffinityCallback {
}
