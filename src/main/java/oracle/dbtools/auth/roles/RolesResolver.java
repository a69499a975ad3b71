package oracle.dbtools.auth.roles;

/**
 * Answers whether a principal holds a role.
 */
public interface RolesResolver {

    boolean isUserInRole(String role);
}
