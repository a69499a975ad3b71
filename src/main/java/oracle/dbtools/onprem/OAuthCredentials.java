/*
 * Holds the provider name, client id and client secret of a plain OAuth identity provider. Each is
 * set once by the constructor, and no getter exposes them.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored client of a plain OAuth identity provider.
 */
public class OAuthCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String clientId;
    private final String clientSecret;

    public OAuthCredentials(String idpName, String clientId, String clientSecret) {
        this.idpName = idpName;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
