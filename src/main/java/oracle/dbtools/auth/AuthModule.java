/*
 * Registers no types with dependency injection: the class array handed to
 * DependencyInjectionModule.types is empty, so the module's reflections list nothing.
 */
package oracle.dbtools.auth;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the authentication types.
 */
@Provides
public class AuthModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
        });
    }
}
