package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.URIs;

/**
 * The URI parts of a request as the client addressed it.
 */
public final class UriRequest {

    private UriRequest(HttpServletRequest request) {
        this.request = request;
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return new UriRequest(request);
    }

    public String getScheme() {
        return request.getScheme();
    }

    public String getServerName() {
        return request.getServerName();
    }

    public int getServerPort() {
        return request.getServerPort();
    }

    /**
     * Scheme, host and port, the port left out when it is the scheme's default, e.g.
     * {@code https://example.com} or {@code http://127.0.0.1:8080}.
     */
    public String getSchemeHostPort() {
        String scheme = getScheme();
        int port = getServerPort();
        StringBuilder text = new StringBuilder(scheme).append("://").append(getServerName());
        boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443);
        if (!defaultPort && port > 0) {
            text.append(':').append(port);
        }
        return text.toString();
    }

    /**
     * The path of the request as sent, still percent-encoded.
     */
    public String getRequestURI() {
        return request.getRequestURI();
    }

    public String getQueryString() {
        return request.getQueryString();
    }

    /**
     * The full request URI, with its query, not yet parsed.
     */
    public URIs.URIText uri() {
        String query = getQueryString();
        return new URIs.URIText(getSchemeHostPort() + getRequestURI() + (query == null ? "" : "?" + query));
    }

    /**
     * The full request URI, with its query.
     *
     * @throws URIs.IllegalURIException when the request's URI is not valid
     */
    public URI getURI() {
        return uri().toURI();
    }

    private final HttpServletRequest request;
}
