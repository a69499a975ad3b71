package oracle.dbtools.http.auth;

/**
 * The filter that forces authentication.
 */
public class ForceAuthFilter {
}
