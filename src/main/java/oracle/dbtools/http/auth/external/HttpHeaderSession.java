package oracle.dbtools.http.auth.external;

/**
 * A session carried in an HTTP header.
 */
public class HttpHeaderSession {
}
