package oracle.dbtools.baas;

/**
 * Decides whether the caller's role in a project grants a permission. Roles rank VIEWER below
 * DEVELOPER below OWNER, and each grants what the ones below it grant.
 */
public final class BAASProjectRoleAccess {

    private BAASProjectRoleAccess() {
    }

    public enum Permission {
        VIEWER, DEVELOPER, OWNER
    }

    public static boolean canAccess(BAAS.Project project, Permission permission) {
        if (project == null || project.role() == null) {
            return false;
        }
        try {
            return Permission.valueOf(project.role().toUpperCase()).compareTo(permission) >= 0;
        } catch (IllegalArgumentException unknownRole) {
            return false;
        }
    }
}
