/*
 * Pairs an authenticated user name with granted OAuth scopes and holds no roles.
 * PrivilegeConstraint tests ScopeResolver principals by scope before it looks at roles, so these
 * pass a privilege only when one of their scopes equals its name.
 */
package oracle.dbtools.auth;

import java.util.Set;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.scopes.ScopeResolver;

/**
 * An authenticated user and the OAuth scopes granted to it, in no role; built by
 * {@link ScopeBasedPrincipals}.
 */
public final class ScopeBasedPrincipal implements PartyPrincipal, ScopeResolver {

    private final String name;
    private final Set<String> scopes;

    ScopeBasedPrincipal(String name, Set<String> scopes) {
        this.name = name;
        // The unmodifiable snapshot detaches the principal from its builder and throws on a null
        // scope.
        this.scopes = Set.copyOf(scopes);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }

    @Override
    public boolean isUserInRole(String role) {
        // Always false: a scope-based principal never satisfies a role check.
        return false;
    }

    public Set<String> scopes() {
        return scopes;
    }

    @Override
    public boolean doesUserHaveScope(String scope) {
        // Exact, case-sensitive match against the granted scopes.
        return scopes.contains(scope);
    }

    @Override
    public String toString() {
        return name + scopes;
    }
}
