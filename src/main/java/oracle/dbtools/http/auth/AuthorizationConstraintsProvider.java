package oracle.dbtools.http.auth;

/**
 * The provider of authorization constraints.
 */
public class AuthorizationConstraintsProvider {
}
