package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * Finds the tenant of a request and the tenant's mapping. Every tenant is served by the pools of
 * the configuration folder.
 */
@Provides
public class TenantMappings {
    private final TenantMappingIdentifiers identifiers;
    private final JDBCPoolCache pools;
    private final DataSourceTargets dataSources;
    private final SchemaTargets schemas;

    @Inject
    TenantMappings(TenantMappingIdentifiers identifiers, JDBCPoolCache pools, DataSourceTargets dataSources,
            SchemaTargets schemas) {
        this.identifiers = identifiers;
        this.pools = pools;
        this.dataSources = dataSources;
        this.schemas = schemas;
    }

    public TenantMappingIdentifier id(HttpServletRequest request) {
        return identifiers.from(request);
    }

    /**
     * @param defaultPool whether requests that name no pool go to the pool named
     *            {@value DatabaseTenantMappingBase#DEFAULT_POOL}
     * @return the tenant's mapping, empty when no pool is configured
     */
    public Optional<TenantMapping> mapping(TenantMappingIdentifier id, boolean defaultPool) {
        if (!pools.poolLocators().iterator().hasNext()) {
            return Optional.empty();
        }
        return Optional.of(new DatabaseTenantMappingBase(pools, dataSources, schemas, defaultPool));
    }
}
