package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * The tenant mapping of the configured pools. A request whose first path segment names a pool
 * belongs to that pool, with the segment moved into its context path; any other request belongs
 * to the pool named {@code default}, when default requests are allowed. So with context path
 * {@code /ords}, {@code /ords/hr/x} is schema {@code hr} of the default pool and
 * {@code /ords/sales/hr/x} schema {@code hr} of pool {@code sales}.
 */
public class DatabaseTenantMappingBase implements TenantMapping {
    /** Name of the pool that serves requests that name no pool. */
    public static final String DEFAULT_POOL = "default";

    private final JDBCPoolCache pools;
    private final DataSourceTargets dataSources;
    private final SchemaTargets schemas;
    private final boolean defaultPool;

    public DatabaseTenantMappingBase(JDBCPoolCache pools, DataSourceTargets dataSources, SchemaTargets schemas,
            boolean defaultPool) {
        this.pools = pools;
        this.dataSources = dataSources;
        this.schemas = schemas;
        this.defaultPool = defaultPool;
    }

    /**
     * @return the pool's mapping and the request with the pool's part of the path in its context
     *         path, or null when no pool serves the request
     */
    public ResolvedDatabaseRequest resolveRequest(HttpServletRequest request) throws IOException {
        String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
        String segment = DatabaseURLMappingBase.firstSegment(pathInfo);
        try {
            JDBCPoolLocator locator = segment.isEmpty() || DEFAULT_POOL.equals(segment) ? null : pools.locator(segment);
            if (locator != null) {
                request = DatabaseURLMappingBase.rebased(request, request.getContextPath() + '/' + segment,
                        pathInfo.substring(segment.length() + 1));
            } else if (defaultPool) {
                locator = pools.locator(DEFAULT_POOL);
            }
            if (locator == null) {
                return null;
            }
            DataSourceIdentifier id = DataSourceIdentifier.builder(locator.id().pool())
                    .poolType(PoolType.ORDS_PUBLIC_USER).build();
            DatabaseURLMapping mapping = new DatabaseURLMappingBase(dataSources.target(id), null, schemas, pools);
            return new ResolvedDatabaseRequest(mapping, request);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * A request resolved to a pool: the pool's mapping and the request in the pool's form.
     */
    public record ResolvedDatabaseRequest(DatabaseURLMapping mapping, HttpServletRequest request) {
    }
}
