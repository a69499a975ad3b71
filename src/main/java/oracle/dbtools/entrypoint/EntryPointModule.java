/*
 * Lists the entry point types for dependency injection, so that the request dispatcher can be
 * acquired from the application's services.
 */
package oracle.dbtools.entrypoint;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the request entry point types.
 */
@Provides
public class EntryPointModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // Each class listed here becomes a type the services can create.
        return DependencyInjectionModule.types(new Class<?>[] {
            WebApplicationRequestDispatcher.class,
        });
    }
}
