package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the identity domain of the user that it authenticates.
 */
public class IdentityDomainCallback implements Callback {

    public IdentityDomain getIdentityDomain() {
        return identityDomain;
    }

    public void setIdentityDomain(IdentityDomain identityDomain) {
        this.identityDomain = identityDomain;
    }

    private IdentityDomain identityDomain;
}
