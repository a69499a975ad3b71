package oracle.dbtools.http.auth;

/**
 * The dispatch hook for authorization constraints.
 */
public class AuthorizationConstraintsDispatchHook {
}
