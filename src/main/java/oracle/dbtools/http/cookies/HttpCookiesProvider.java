package oracle.dbtools.http.cookies;

/**
 * The provider of HTTP cookies.
 */
public class HttpCookiesProvider {
}
