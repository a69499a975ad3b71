/*
 * Registers IOStreamsProvider for dependency injection. When ServiceLoader finds this module,
 * ServiceSet.load adds both this module class and the types it lists.
 */
package oracle.dbtools.common;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the shared utility types.
 */
@Provides
public class CommonModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            IOStreamsProvider.class,
        });
    }
}
