package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A source of the constraint that protects a request's resource.
 */
public interface HasAuthorization {

    /**
     * Null when this source has no constraint for the request.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
