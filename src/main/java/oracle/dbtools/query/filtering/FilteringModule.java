/*
 * Registers no types with the dependency injection services, because its type array is empty;
 * since it is marked @Provides, the module itself can still be built.
 */
package oracle.dbtools.query.filtering;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the query filtering types.
 */
@Provides
public class FilteringModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
        });
    }
}
