package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * The pools of the configuration folder, one for each {@code pools/<name>.properties}, and their
 * pool data sources, made on first use and kept. A pool connects to {@code db.url} as
 * {@code db.username} with {@code db.password}, lending at most {@code jdbc.MaxLimit}
 * connections; its admin pool connects as {@code db.adminUser} with
 * {@code db.adminUser.password}.
 */
@Provides
public class JDBCPoolCache implements JDBCPoolEnumerator {
    private final ConfigurationContext configuration;
    private final Map<String, JDBCPool> pools = new ConcurrentHashMap<>();

    @Inject
    JDBCPoolCache(ConfigurationContext configuration) {
        this.configuration = configuration;
    }

    @Override
    public Iterable<JDBCPoolLocator> poolLocators() {
        try {
            List<JDBCPoolLocator> locators = new ArrayList<>();
            for (String pool : configuration.pools()) {
                locators.add(locator(pool));
            }
            return locators;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the locator of the named pool, or null when there is no such pool
     */
    public JDBCPoolLocator locator(String pool) {
        try {
            if (!configuration.pools().contains(pool)) {
                return null;
            }
            return new JDBCPoolLocator(DataSourceIdentifier.builder(pool).build(), configuration.poolSettings(pool));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the pool data source of the located pool
     */
    public JDBCPool pool(JDBCPoolLocator locator) throws SQLException {
        SecureConfiguration conf = locator.conf();
        return pool(locator, conf.get("db.username"), conf.get("db.password"));
    }

    /**
     * @return the admin pool data source of the located pool, or null when its settings name no
     *         {@code db.adminUser}
     */
    public JDBCPool adminPool(JDBCPoolLocator locator) throws SQLException {
        SecureConfiguration conf = locator.conf();
        String user = conf.get("db.adminUser");
        return user == null ? null : pool(locator, user, conf.get("db.adminUser.password"));
    }

    private JDBCPool pool(JDBCPoolLocator locator, String user, String password) throws SQLException {
        String key = locator.id().pool() + '|' + user;
        JDBCPool pool = pools.get(key);
        if (pool == null) {
            SecureConfiguration conf = locator.conf();
            PoolDataSource dataSource = PoolDataSourceFactory.getPoolDataSource();
            dataSource.setConnectionPoolName(key);
            dataSource.setURL(conf.get("db.url"));
            dataSource.setUser(user);
            dataSource.setPassword(password);
            dataSource.setMaxPoolSize(Integer.parseInt(conf.get("jdbc.MaxLimit", "10")));
            JDBCPool created = new JDBCPool(locator, dataSource);
            pool = pools.putIfAbsent(key, created);
            pool = pool == null ? created : pool;
        }
        return pool;
    }
}
