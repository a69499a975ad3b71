package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A constraint whose decision a remote service makes.
 */
public interface RemoteValidationAuthorizationConstraint extends AuthorizationConstraint {
}
