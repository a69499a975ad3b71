package oracle.dbtools.http.cookies.auth;

/**
 * The default CSRF filter of sessions.
 */
public class DefaultSessionCSRFFilter {
}
