/*
 * Lists the classes that the dependency injection framework should take in for this module;
 * types() is the only method it implements.
 */
package oracle.dbtools.signin;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;

/**
 * Registers the sign-in pages, the landing pages, the generate-access-token command and the
 * template and resource types they use.
 */
@Provides
public class SignInModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // The array names the sign-in classes together with the shared services they depend on,
        // such as the clock, the entropy source, sessions and crypto keys, all supplied as one
        // flat list.
        return DependencyInjectionModule.types(new Class<?>[] {
            ClassLoaderResources.class,
            TashTemplates.class,
            HttpResources.class,
            ResourceModulePatterns.class,
            SecureEntropy.class,
            TimingClock.class,
            Authenticators.class,
            Sessions.class,
            SignInFlow.class,
            SignInForm.class,
            SignInCheck.class,
            SDWLandingServlet.class,
            BaaSLandingServlet.class,
            DynamicCryptoKeysProvider.class,
            GenerateAccessToken.class,
            GenerateAccessTokenSettings.class,
        });
    }
}
