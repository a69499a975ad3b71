/*
 * Holds the provider name, client id and client secret of an OpenID Connect identity provider,
 * together with the provider's issuer URL. Each value is final, is set once by the constructor and
 * is read back unchanged through its getter.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored client of an OpenID Connect identity provider and the provider's issuer URL.
 */
public class OIDCCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String clientId;
    private final String clientSecret;
    private final String issuerURL;

    public OIDCCredentials(String idpName, String clientId, String clientSecret, String issuerURL) {
        this.idpName = idpName;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.issuerURL = issuerURL;
    }

    public String getIdpName() {
        return idpName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getIssuerURL() {
        return issuerURL;
    }
}
