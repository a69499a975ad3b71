package oracle.dbtools.plugin.api.security;

import oracle.dbtools.auth.principal.PartyPrincipal;

/**
 * A rule that a request's principal must satisfy to reach a resource.
 */
public interface AuthorizationConstraint {

    /**
     * The name of the constraint, e.g. the privilege that protects the resource.
     */
    String name();

    boolean authorized(PartyPrincipal principal);

    /**
     * The challenges that tell a refused client how to authenticate.
     */
    default AuthenticationChallenge[] challenges() {
        return new AuthenticationChallenge[0];
    }
}
