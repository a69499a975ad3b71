package oracle.dbtools.signin;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the sign-in pages, the landing pages, the generate-access-token command and the
 * template and resource types they use.
 */
@Provides
public class SignInModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            ClassLoaderResources.class,
            TashTemplates.class,
        });
    }
}
