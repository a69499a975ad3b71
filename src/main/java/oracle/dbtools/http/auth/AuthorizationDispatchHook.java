package oracle.dbtools.http.auth;

/**
 * The dispatch hook for request authorization.
 */
public class AuthorizationDispatchHook {
}
