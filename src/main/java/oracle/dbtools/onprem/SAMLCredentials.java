package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored settings of a SAML identity provider: entity id, single sign-on URL and signing
 * certificate.
 */
public class SAMLCredentials implements BAASSecretHandler {

    private final String idpName;
    private final String entityID;
    private final String ssoUrl;
    private final String certificate;

    public SAMLCredentials(String idpName, String entityID, String ssoUrl, String certificate) {
        this.idpName = idpName;
        this.entityID = entityID;
        this.ssoUrl = ssoUrl;
        this.certificate = certificate;
    }
}
