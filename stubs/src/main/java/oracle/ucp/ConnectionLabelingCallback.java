package oracle.ucp;

/**
 * Stand-in for the Universal Connection Pool's connection labeling callback. The stand-in pool
 * keeps a registered callback; its connections carry no labels.
 */
public interface ConnectionLabelingCallback {
}
