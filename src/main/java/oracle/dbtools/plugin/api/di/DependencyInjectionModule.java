package oracle.dbtools.plugin.api.di;

import java.util.Arrays;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A module lists the types it contributes to the application scope, and the modules it requires.
 * Modules are found through {@link java.util.ServiceLoader}.
 */
public interface DependencyInjectionModule {

    default ModuleDependencies dependencies() {
        return ModuleDependencies.NONE;
    }

    TypeReflections types();

    /**
     * Lets the module change the application scope before it is built.
     */
    default void configureApplicationScope(Services.Builder services) {
    }

    @SafeVarargs
    static ModuleDependencies requires(Class<? extends DependencyInjectionModule>... modules) {
        return ModuleDependencies.of(modules);
    }

    static TypeReflections types(Class<?>... types) {
        return TypeReflections.of(Arrays.asList(types));
    }
}
