package oracle.dbtools.standalone;

import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the parts of the standalone server: the loading of a schema's JWT profile and the
 * settings of JWT profiles.
 */
@Provides
public class StandaloneModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            JWTProfileLoader.class,
            JWTProfileSettingsUtils.class,
        });
    }
}
