package oracle.dbtools.ords.mcp.protocol;

import java.net.URI;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Guards the MCP endpoint against DNS rebinding: a request that carries an {@code Origin} header
 * is accepted only when that origin is the host the request was sent to.
 */
final class McpOriginValidator {

    private McpOriginValidator() {
    }

    static boolean hasValidOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (origin == null) {
            return true;
        }
        String host = request.getHeader("Host");
        try {
            URI uri = URI.create(origin.trim());
            if (uri.getHost() == null || host == null) {
                return false;
            }
            String authority = uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ':' + uri.getPort();
            return authority.toLowerCase(Locale.ROOT).equals(host.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
