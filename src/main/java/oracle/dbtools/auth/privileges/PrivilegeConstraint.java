package oracle.dbtools.auth.privileges;

import java.util.List;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A privilege that protects resources: an authenticated principal in any of its roles may reach
 * them (any authenticated principal when the privilege names no role); a principal granted OAuth
 * scopes may reach them when one of its scopes is the privilege's name.
 */
public class PrivilegeConstraint implements AuthorizationConstraint {

    public PrivilegeConstraint(String name, List<String> roles) {
        this.name = name;
        this.roles = List.copyOf(roles);
    }

    @Override
    public String name() {
        return name;
    }

    public List<String> roles() {
        return roles;
    }

    @Override
    public boolean authorized(PartyPrincipal principal) {
        if (principal == null || principal.isAnonymous()) {
            return false;
        }
        if (principal instanceof ScopeResolver) {
            return ((ScopeResolver) principal).doesUserHaveScope(name);
        }
        if (roles.isEmpty()) {
            return true;
        }
        for (String role : roles) {
            if (principal.isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name + " " + roles;
    }

    private final String name;
    private final List<String> roles;
}
