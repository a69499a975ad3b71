/*
 * Registers three types for dependency injection: the lookup that turns a request's host name into
 * a tenant identifier, and the two concurrency types named in the list.
 */
package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the tenant types: the request concurrency cap per tenant.
 */
@Provides
public class TenantModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(
                TenantMappingIdentifiers.class,
                TenantConcurrencyLimiter.class,
                TenantRequestConcurrencyFilter.class);
    }
}
