package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A servlet that decides per request which constraint protects it.
 */
public interface HasDynamicAuthorization {

    /**
     * Returned when the servlet adds no constraint of its own.
     */
    AuthorizationConstraint USE_DEFAULT_CONSTRAINTS = new AuthorizationConstraint() {

        @Override
        public String name() {
            return "USE_DEFAULT_CONSTRAINTS";
        }

        @Override
        public boolean authorized(PartyPrincipal principal) {
            return true;
        }
    };

    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
