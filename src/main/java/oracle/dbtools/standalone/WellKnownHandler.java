/*
 * Answers OAuth well-known discovery requests inside the Jetty handler chain by turning the path
 * suffix into JSON metadata from WellKnownMetadataService. handle checks the prefix, allows only
 * GET and HEAD, and rejects unsafe suffixes. It then builds a synthetic request rooted at the host
 * from the Host header or connector values, and passes that request and the suffix to the service.
 * A null answer becomes a bare 404. Otherwise writeJson sends the JSON with an explicit length and
 * skips the body for HEAD.
 */
package oracle.dbtools.standalone;

import jakarta.json.JsonObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler that intercepts the OAuth 2.0 well-known discovery paths
 * ({@code /.well-known/oauth-protected-resource/...} and
 * {@code /.well-known/oauth-authorization-server/...}) and serves them
 * directly from {@link WellKnownMetadataService}.
 * <p>
 * Requests whose path doesn't start with one of the well-known prefixes are not
 * handled (we return {@code false} from {@link #handle}) and fall through to the
 * rest of the Jetty handler chain.
 */
class WellKnownHandler extends Handler.Abstract {
    private final Log log;
    /**
     * Sole source of response bodies; any null it returns is reported to the client as 404.
     */
    private final WellKnownMetadataService metadataService;

    private static final String PROTECTED_RESOURCE_PREFIX =
            "/.well-known/oauth-protected-resource/";
    private static final String AUTHORIZATION_SERVER_PREFIX =
            "/.well-known/oauth-authorization-server/";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Builds the default metadata service over the given servlet context; the second constructor
     * accepts a prepared service instead.
     */
    WellKnownHandler(Log log, ServletContextHandler ordsContext) {
        this(log, new WellKnownMetadataService(log, ordsContext));
    }

    WellKnownHandler(Log log, WellKnownMetadataService metadataService) {
        this.log = log;
        this.metadataService = metadataService;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback)
            throws Exception {
        String path = request.getHttpURI().getPath();
        // With no path nothing can match, so the request passes on to later handlers.
        if (path == null) {
            return false;
        }
        // Both prefixes end in a slash, so a bare "/.well-known/oauth-protected-resource" with no
        // suffix does not match and falls through.
        boolean protectedResourcePath = path.startsWith(PROTECTED_RESOURCE_PREFIX);
        boolean authorizationServerPath = path.startsWith(AUTHORIZATION_SERVER_PREFIX);
        if (!protectedResourcePath && !authorizationServerPath) {
            return false;
        }
        String method = request.getMethod();
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            // Only GET and HEAD are served; other methods get a 404 instead of falling through.
            writeStatus(response, callback, 404);
            return true;
        }
        // Built once, before branching, because both metadata lookups need the same root-based
        // view of the request.
        HttpServletRequest rootBasedRequest = buildRootBasedRequest(request);
        JsonObject metadata;
        if (protectedResourcePath) {
            // For example, "/.well-known/oauth-protected-resource/ords/hr/emp/" yields the suffix
            // "ords/hr/emp/".
            String resourcePath = extractSuffix(path, PROTECTED_RESOURCE_PREFIX);
            if (!isValidSuffix(resourcePath)) {
                writeStatus(response, callback, 404);
                return true;
            }
            metadata = metadataService.protectedResourceMetadata(rootBasedRequest, resourcePath);
        } else {
            String issuerPath = extractSuffix(path, AUTHORIZATION_SERVER_PREFIX);
            if (!isValidSuffix(issuerPath)) {
                writeStatus(response, callback, 404);
                return true;
            }
            metadata = metadataService.authorizationServerMetadata(rootBasedRequest, issuerPath);
        }
        if (metadata == null) {
            writeStatus(response, callback, 404);
            return true;
        }
        writeJson(request, response, callback, metadata);
        return true;
    }

    // /.well-known/* is resolved against the host root, not against the path that the
    // original request followed.
    private HttpServletRequest buildRootBasedRequest(Request request) {
        String path = request.getHttpURI().getPath();
        String query = request.getHttpURI().getQuery();
        // The query string is carried over so the synthetic request sees the same parameters.
        String relativePath = query == null ? path : path + "?" + query;
        return new SyntheticRequest(
                request.getMethod(),
                URI.create(buildRequestBaseUri(request)),
                relativePath,
                StreamCopy.emptyStream(),
                new String[0]);
    }

    private String buildRequestBaseUri(Request request) {
        String scheme = request.isSecure() ? "https" : "http";
        HostPort hostPort = hostPort(request, scheme);
        StringBuilder absolute = new StringBuilder();
        absolute.append(scheme).append("://").append(hostPort.host());
        if (("http".equalsIgnoreCase(scheme) && hostPort.port() == 80)
                || ("https".equalsIgnoreCase(scheme) && hostPort.port() == 443)) {
            absolute.append('/');
        } else {
            absolute.append(':').append(hostPort.port()).append('/');
        }
        return absolute.toString();
    }

    /**
     * The port is split at the last colon only when that colon follows any ']'. So "[::1]:8443"
     * gives host "[::1]" and port 8443, while "[::1]" alone keeps the whole value with the scheme
     * default port. A non-numeric port such as "h:abc" falls back to the URI port and server name.
     */
    private HostPort hostPort(Request request, String scheme) {
        String hostHeader = request.getHeaders().get(HttpHeader.HOST);
        if (hostHeader != null && !hostHeader.isBlank()) {
            String trimmed = hostHeader.trim();
            int lastColon = trimmed.lastIndexOf(':');
            if (lastColon > -1 && trimmed.indexOf(']') < lastColon) {
                String host = trimmed.substring(0, lastColon);
                try {
                    return new HostPort(host, Integer.parseInt(trimmed.substring(lastColon + 1)));
                } catch (NumberFormatException ignored) {
                    // Fall back to the connector values below.
                }
            } else {
                return new HostPort(
                        trimmed,
                        "https".equalsIgnoreCase(scheme) ? 443 : 80);
            }
        }
        // A non-positive URI port means none was given, so the scheme default is used.
        int port = request.getHttpURI().getPort() > 0
                ? request.getHttpURI().getPort()
                : "https".equalsIgnoreCase(scheme) ? 443 : 80;
        return new HostPort(Request.getServerName(request), port);
    }

    /**
     * The body is encoded once so Content-Length equals its UTF-8 byte count. HEAD gets the same
     * headers and status, but no bytes are written.
     */
    private void writeJson(Request request, Response response, Callback callback, JsonObject json) throws Exception {
        byte[] body = json.toString().getBytes(UTF_8);
        HttpFields.Mutable headers = response.getHeaders();
        headers.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
        headers.put(HttpHeader.CONTENT_LENGTH, body.length);
        response.setStatus(200);
        log.fine("[WellKnown] Served " + request.getHttpURI().getPath());
        if ("HEAD".equalsIgnoreCase(request.getMethod())) {
            response.write(false, null, callback);
        } else {
            response.write(true, ByteBuffer.wrap(body), callback);
        }
    }

    /**
     * Sends the status with no body and completes through the callback.
     */
    private void writeStatus(Response response, Callback callback, int status) {
        response.setStatus(status);
        response.write(false, null, callback);
    }

    /**
     * Relies on handle having already matched the prefix with startsWith.
     */
    private String extractSuffix(String path, String prefix) {
        return path.substring(prefix.length());
    }

    private record HostPort(String host, int port) {
    }

    /**
     * Both the raw and the percent-decoded form are checked, so encoded dot segments such as
     * "%2e%2e" are rejected too. A decoding failure yields null, which hasInvalidSegments counts
     * as invalid.
     */
    static boolean isValidSuffix(String suffix) {
        String decoded = decodeSuffix(suffix);
        return !hasInvalidSegments(suffix) && !hasInvalidSegments(decoded);
    }

    /**
     * Rejects null, empty or slash-led input, empty inner segments, and "." or ".." segments.
     * Splitting with -1 keeps trailing empties, so one trailing slash is allowed: "ords/hr/"
     * passes while "ords//hr" fails.
     */
    private static boolean hasInvalidSegments(String suffix) {
        if (suffix == null || suffix.isEmpty() || suffix.startsWith("/")) {
            return true;
        }
        String[] segments = suffix.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean lastSegment = i == segments.length - 1;
            if (segment.isEmpty()) {
                if (!lastSegment) {
                    return true;
                }
                continue;
            }
            if (".".equals(segment) || "..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private static String decodeSuffix(String suffix) {
        try {
            return URLEncoding.decode(suffix);
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
