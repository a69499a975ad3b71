package oracle.dbtools.auth.principal;

import java.security.Principal;

/**
 * The party a request acts for: a user with roles, or the anonymous party.
 */
public interface PartyPrincipal extends Principal {

    boolean isAnonymous();

    boolean isUserInRole(String role);

    /**
     * The party of a request that carries no credentials.
     */
    PartyPrincipal ANONYMOUS = new PartyPrincipal() {

        @Override
        public String getName() {
            return "anonymous";
        }

        @Override
        public boolean isAnonymous() {
            return true;
        }

        @Override
        public boolean isUserInRole(String role) {
            return false;
        }

        @Override
        public String toString() {
            return getName();
        }
    };
}
