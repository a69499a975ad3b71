/*
 * Pairs an authenticated user name with a fixed set of roles. Role checks are set lookups, and the
 * principal is never anonymous.
 */
package oracle.dbtools.auth;

import java.util.Set;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.roles.RolesResolver;

/**
 * An authenticated user and the roles it holds; built by {@link RoleBasedPrincipals}.
 */
public final class RoleBasedPrincipal implements PartyPrincipal, RolesResolver {

    private final String name;
    private final Set<String> roles;

    RoleBasedPrincipal(String name, Set<String> roles) {
        this.name = name;
        // Set.copyOf takes an unmodifiable snapshot, so later changes to the builder's set don't
        // reach this principal. It throws on a null role, and its iteration order is unspecified.
        this.roles = Set.copyOf(roles);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }

    public Set<String> roles() {
        return roles;
    }

    @Override
    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    @Override
    public String toString() {
        // Prints the name followed by the set, for example alice[admin, dev].
        return name + roles;
    }
}
