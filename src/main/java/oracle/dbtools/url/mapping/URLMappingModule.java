package oracle.dbtools.url.mapping;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.db.SchemaPrivilegeMappings;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

/**
 * Registers the mapping of requests to pools and schemas, and the privileges of schemas.
 */
@Provides
public class URLMappingModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            TenantMappings.class,
            URLMappingFilter.class,
            SchemaPrivilegeMappings.class,
        });
    }
}
