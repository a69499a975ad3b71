/*
 * Registers the BAAS types with dependency injection: the IDCS authenticate and change-password
 * servlets, the console's user-disable and password-policy classes, the crypto agent and the HTTP
 * client holder.
 */
package oracle.dbtools.baas;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.idcs.console.IDCSPwdPolicy;
import oracle.dbtools.baas.idcs.console.IDCSUsersDisable;
import oracle.dbtools.baas.idcs.services.BAASIDCSAuthenticateServlet;
import oracle.dbtools.baas.idcs.services.BAASIDCSChangePasswordServlet;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the BAAS identity services and console servlets and the providers they use.
 */
@Provides
public class BAASModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // The injector only learns about the types named in this array, so a new servlet or
        // provider needs an entry here.
        return DependencyInjectionModule.types(new Class<?>[] {
            BAASIDCSAuthenticateServlet.class,
            BAASIDCSChangePasswordServlet.class,
            IDCSUsersDisable.class,
            IDCSPwdPolicy.class,
            CryptoAgent.class,
            BAASHttpClients.class,
        });
    }
}
