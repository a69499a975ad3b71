/*
 * Exposes the local JDBC pools that qualify for MCP use, keyed by lower-cased name, and lends
 * connections from them. pools() rebuilds the map from every injected enumerator on each call, and
 * pool() and borrow() go through it, so lookups are case-insensitive and reflect current
 * enumerator output. A pool qualifies when it is LOCAL, the access policy deems its configuration
 * eligible, and its credentials come from the pool. authorized() is a separate per-request check
 * against the same policy. Borrowed connections are wrapped in BorrowedPool, which clears client
 * context and returns the connection when closed.
 */
package oracle.dbtools.ords.mcp.pool;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.pools.DirectConnectionCredentialsSource;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.McpClientContext;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class McpPoolCatalog
{
    private final Iterable<JDBCPoolEnumerator> poolEnumerators;
    private final JDBCPoolCache poolCache;
    private final McpAccessPolicy accessPolicy;

    @Inject
    public McpPoolCatalog(Iterable<JDBCPoolEnumerator> poolEnumerators,
        JDBCPoolCache poolCache,
        McpAccessPolicy accessPolicy)
    {
        this.poolEnumerators = Objects.requireNonNull(poolEnumerators,
            "poolEnumerators");
        // May be null; construction still succeeds, but borrow() then throws IllegalStateException
        // for any known pool.
        this.poolCache = poolCache;
        this.accessPolicy = Objects.requireNonNull(accessPolicy,
            "accessPolicy");
    }

    public Pool pool(String name)
    {
        if (name == null || name.isBlank())
        {
            return null;
        }
        // Lower-casing with Locale.ROOT matches the keys built in pools(), so "HR" and "hr" find
        // the same pool.
        return pools().get(name.toLowerCase(Locale.ROOT));
    }

    public boolean authorized(HttpServletRequest request, Pool pool)
    {
        if (pool == null)
        {
            return false;
        }
        // The decision comes from the policy, based on the request and this pool's configuration.
        return accessPolicy.poolAuthorized(request, pool.locator().conf());
    }

    // Borrow connections through JDBCPoolCache so the cache keeps owning the
    // pool lifecycle.
    public BorrowedPool borrow(String name) throws SQLException
    {
        Pool pool = pool(name);
        if (pool == null)
        {
            // Unknown or blank names return null before the cache check, so they never reach the
            // IllegalStateException.
            return null;
        }
        if (poolCache == null)
        {
            throw new IllegalStateException(McpMessages.from(
                "MCP_POOL_CACHE_REQUIRED").toString());
        }
        JDBCPool jdbcPool = poolCache.pool(pool.locator());
        // The caller owns the returned BorrowedPool and must close it to give the connection back.
        return new BorrowedPool(pool.name(), jdbcPool.getConnection());
    }

    // Build a name-keyed map of eligible local pools on demand.
    public Map<String, Pool> pools()
    {
        // LinkedHashMap keeps enumerator order; two eligible pools whose names differ only by case
        // share one key, and the later one replaces the earlier.
        Map<String, Pool> pools = new LinkedHashMap<>();
        for (JDBCPoolEnumerator enumerator : poolEnumerators)
        {
            for (JDBCPoolLocator locator : enumerator.poolLocators())
            {
                if (!isEligible(locator))
                {
                    continue;
                }
                // Locators without a non-blank pool name are skipped even when otherwise eligible.
                String poolName = locator.id().pool();
                SecureConfiguration conf = locator.conf();
                if (poolName != null && !poolName.isBlank())
                {
                    pools.put(poolName.toLowerCase(Locale.ROOT),
                        new Pool(poolName, configuredDescription(conf), locator));
                }
            }
        }
        return pools;
    }

    private boolean isEligible(JDBCPoolLocator locator)
    {
        if (locator == null || locator.id() == null
            || locator.id().poolType() != PoolType.LOCAL)
        {
            return false;
        }
        SecureConfiguration conf = locator.conf();
        if (conf == null || !accessPolicy.poolEligible(conf))
        {
            return false;
        }
        // Only pools whose credentials source resolves to POOL pass; every other source is
        // excluded.
        return DirectConnectionCredentialsSource.from(conf)
            == DirectConnectionCredentialsSource.POOL;
    }

    private static String configuredDescription(SecureConfiguration conf)
    {
        // A missing description becomes "", which satisfies Pool's non-null requirement.
        return conf == null ? "" : conf.get("db.description", "").trim();
    }

    public static final class Pool
    {
        private final String description;
        private final String name;
        private final JDBCPoolLocator locator;

        Pool(String name, String description, JDBCPoolLocator locator)
        {
            this.name = Objects.requireNonNull(name, "name");
            this.description = Objects.requireNonNull(description, "description");
            this.locator = Objects.requireNonNull(locator, "locator");
        }

        public String name()
        {
            return name;
        }

        public String description()
        {
            return description;
        }

        public JDBCPoolLocator locator()
        {
            return locator;
        }
    }

    public static final class BorrowedPool implements AutoCloseable
    {
        private final String name;
        private final Connection connection;

        BorrowedPool(String name, Connection connection)
        {
            this.name = Objects.requireNonNull(name, "name");
            this.connection = Objects.requireNonNull(connection, "connection");
        }

        public String name()
        {
            return name;
        }

        public Connection connection()
        {
            return connection;
        }

        @Override
        public void close() throws SQLException
        {
            // The resource declared here closes after the body, so client context is cleared
            // before the connection goes back to Connections. The connection is still closed if
            // clearing throws, with any close exception suppressed onto the first.
            try (ConnectionClose ignored = () -> Connections.getInstance().close(connection))
            {
                McpClientContext.clear(connection);
            }
        }

        /**
         * Narrows close() to SQLException so the lambda above can serve in try-with-resources
         * without forcing callers to handle plain Exception.
         */
        @FunctionalInterface
        private interface ConnectionClose extends AutoCloseable
        {
            @Override
            void close() throws SQLException;
        }
    }
}
