package oracle.dbtools.common.jdbc;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the JDBC pool types.
 */
@Provides
public class JDBCCommonModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
        });
    }
}
