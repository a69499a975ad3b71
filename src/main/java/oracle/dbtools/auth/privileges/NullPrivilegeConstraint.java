/*
 * Singleton constraint that authorizes every principal, under the name "none".
 */
package oracle.dbtools.auth.privileges;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Stands for "no privilege protects this resource": every principal passes.
 */
public final class NullPrivilegeConstraint implements AuthorizationConstraint {

    /**
     * Private constructor: getInstance is the only way to reach the shared instance.
     */
    private NullPrivilegeConstraint() {
    }

    public static NullPrivilegeConstraint getInstance() {
        return INSTANCE;
    }

    @Override
    public String name() {
        return "none";
    }

    @Override
    public boolean authorized(PartyPrincipal principal) {
        // True even for a null or anonymous principal.
        return true;
    }

    private static final NullPrivilegeConstraint INSTANCE = new NullPrivilegeConstraint();
}
