/*
 * Adapts a request's user principal to PartyPrincipal. principal returns the anonymous constant
 * when there is no user and passes a PartyPrincipal through as it is. Otherwise it wraps the plain
 * principal, so that the name comes from that principal and role checks are put to the request.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.principal.PartyPrincipal;

/**
 * The {@link PartyPrincipal} of a request: its user principal, with the request's roles.
 */
public final class HttpServletRequestPrincipal implements PartyPrincipal {

    private HttpServletRequestPrincipal(HttpServletRequest request, Principal principal) {
        this.request = request;
        this.principal = principal;
    }

    /**
     * {@link PartyPrincipal#ANONYMOUS} when the request has no user principal.
     */
    public static PartyPrincipal principal(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        if (principal == null) {
            return PartyPrincipal.ANONYMOUS;
        }
        if (principal instanceof PartyPrincipal) {
            return (PartyPrincipal) principal;
        }
        return new HttpServletRequestPrincipal(request, principal);
    }

    @Override
    public String getName() {
        return principal.getName();
    }

    @Override
    public boolean isAnonymous() {
        // Never anonymous, since principal builds this wrapper only for a non-null user principal.
        return false;
    }

    @Override
    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    @Override
    public String toString() {
        return getName();
    }

    private final HttpServletRequest request;
    private final Principal principal;
}
