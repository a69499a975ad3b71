package oracle.dbtools.plugin.api.http.annotations;

/**
 * How a browser may reach a path template.
 */
public enum BrowserSecurityPolicy {
    /** The default: the response is guarded by the browser security headers. */
    DEFAULT,
    /** A page where a user starts to authenticate. */
    AUTH_ENTRY
}
