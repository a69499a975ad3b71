package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Decides whether a request may reach its resource.
 */
public interface RequestAuthorization {

    /**
     * The request with one more constraint that its principal must satisfy.
     */
    HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint);

    /**
     * The constraint that protects the request's resource, null if none does.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

    /**
     * The request marked as authorized.
     *
     * @throws oracle.dbtools.http.errors.UnauthorizedException when a constraint refuses it
     */
    HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response);

    boolean isPublicResource(HttpServletRequest request);
}
