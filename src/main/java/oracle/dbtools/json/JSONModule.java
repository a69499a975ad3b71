/*
 * Contributes JSONWriterFactory as the one type this dependency-injection module registers.
 */
package oracle.dbtools.json;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the JSON types.
 */
@Provides
public class JSONModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // A class added to this array becomes available for injection.
        return DependencyInjectionModule.types(new Class<?>[] {
            JSONWriterFactory.class,
        });
    }
}
