package oracle.dbtools.common.pools;

import jakarta.inject.Inject;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the data source that an identifier names, in the configured pools.
 */
@Provides
public class DataSourceTargets {
    private final JDBCPoolCache pools;

    @Inject
    DataSourceTargets(JDBCPoolCache pools) {
        this.pools = pools;
    }

    /**
     * @throws IllegalArgumentException when the identifier's pool is not configured
     */
    public DataSourceTarget target(DataSourceIdentifier id) throws SQLException {
        JDBCPoolLocator locator = pools.locator(id.pool());
        if (locator == null) {
            throw new IllegalArgumentException("No pool is configured with the name: " + id.pool());
        }
        return new DataSourceTarget(id, locator.conf(), pools.pool(locator));
    }
}
