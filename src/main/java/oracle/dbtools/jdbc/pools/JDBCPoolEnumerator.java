package oracle.dbtools.jdbc.pools;

/**
 * Lists pools that connections can be borrowed from.
 */
public interface JDBCPoolEnumerator {
    Iterable<JDBCPoolLocator> poolLocators();
}
