package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

import oracle.dbtools.auth.scopes.ScopeResolver;

/**
 * An authenticated user and the OAuth scopes granted to it; built by {@link ScopeBasedPrincipals}.
 */
public final class ScopeBasedPrincipal implements Principal, ScopeResolver {

    private final String name;
    private final Set<String> scopes;

    ScopeBasedPrincipal(String name, Set<String> scopes) {
        this.name = name;
        this.scopes = Set.copyOf(scopes);
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<String> scopes() {
        return scopes;
    }

    @Override
    public boolean doesUserHaveScope(String scope) {
        return scopes.contains(scope);
    }

    @Override
    public String toString() {
        return name + scopes;
    }
}
