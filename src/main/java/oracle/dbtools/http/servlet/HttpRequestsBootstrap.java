package oracle.dbtools.http.servlet;

/**
 * The bootstrap of HTTP requests.
 */
public class HttpRequestsBootstrap {
}
