package oracle.dbtools.plugin.api.http.annotations;

/**
 * The HTTP authentication schemes a route accepts.
 */
public enum HTTPAuthenticationScheme {
    /** Any scheme. */
    ANY,
    /** HTTP Basic. */
    BASIC,
    /** OAuth 2.0 Bearer tokens. */
    BEARER
}
