package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.ucp.PoolDataSourceDelegate;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool data source of one configured pool. Every borrow runs in a {@code get-connection}
 * span.
 */
public final class JDBCPool extends PoolDataSourceDelegate {
    private final JDBCPoolLocator locator;

    JDBCPool(JDBCPoolLocator locator, PoolDataSource dataSource) {
        super(dataSource);
        this.locator = locator;
    }

    public JDBCPoolLocator locator() {
        return locator;
    }
}
