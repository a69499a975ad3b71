package oracle.dbtools.common.pools;

/**
 * How a data source reaches the database through its pool.
 */
public enum PoolType {
    /** The pool's own connections, as the user its settings name. */
    LOCAL,
    /** The pool's connections, working in the schema the data source names. */
    ORDS_PUBLIC_USER
}
