/*
 * Registers this package with dependency injection as a module whose types() hands
 * DependencyInjectionModule.types an empty class array.
 */
package oracle.dbtools.conf;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the configuration types.
 */
@Provides
public class ConfModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
        });
    }
}
