/*
 * Builds the credential object for the configured authentication method from a JSON secret stored
 * under that method's name. The method name selects the type: a saml_ prefix yields
 * SAMLCredentials, an oidc_ prefix yields OIDCCredentials with the stored issuer, google yields
 * OIDCCredentials with Google's fixed issuer, and any other name yields OAuthCredentials.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class OnPremSecretHandlerProvider extends BAASSecretHandlerProvider {
    private final Log log;
    /**
     * Used both as the key for fetchCredential and as the selector for the credential type.
     */
    private final String authMethod;

    public OnPremSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter, Log log, String authMethod) {
        super(conn, adapter);
        this.log = log;
        this.authMethod = authMethod;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        log.fine("On-Prem Auth credential lookup: provider=" + OnPremAuthMessages.providerType(authMethod));
        String config = fetchCredential(authMethod);
        // The stored secret must be a JSON object. A missing field makes the matching getString
        // below throw.
        JsonObject authInfo = Json.createReader(new StringReader(config)).readObject();

        if(authMethod.startsWith("saml_")) {
            String entityID = authInfo.getString("entityID");
            String ssoUrl = authInfo.getString("SSOurl");
            String certificate = authInfo.getString("certificate");
            return new SAMLCredentials(authMethod, entityID, ssoUrl, certificate);
        }

        if (authMethod.startsWith("oidc_")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = authInfo.getString("issuerURL");
            return new OIDCCredentials(authMethod, clientId, clientSecret, issuerURL);
        }

        if (authMethod.equals("google")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = "https://accounts.google.com";
            return new OIDCCredentials(authMethod, clientId, clientSecret, issuerURL);
        }

        // Fallback for every method not matched above, including unknown names. Each of these
        // needs ci and cs in the secret.
        String clientId = authInfo.getString("ci");
        String clientSecret = authInfo.getString("cs");
        return new OAuthCredentials(authMethod, clientId, clientSecret);
    }
}
