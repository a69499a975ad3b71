package oracle.ucp;

/**
 * Stand-in for the Universal Connection Pool's connection affinity callback. The stand-in pool
 * keeps a registered callback but has no affinity to apply it to.
 */
public interface ConnectionAffinityCallback {
}
