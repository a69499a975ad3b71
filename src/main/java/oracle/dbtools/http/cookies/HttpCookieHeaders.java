package oracle.dbtools.http.cookies;

/**
 * The HTTP cookie headers.
 */
public class HttpCookieHeaders {
}
