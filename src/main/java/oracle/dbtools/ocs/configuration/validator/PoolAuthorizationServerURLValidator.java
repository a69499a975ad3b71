/*
 * Normalizes an optional authorization server URL for storage: it trims the text, returns null
 * when nothing is left, and parses the rest. It then requires an http or https scheme, a non-empty
 * host and no user info, and rebuilds the URI with a lowercased scheme and host and without a
 * default port. Failures throw a ValidationException whose FailureReason lets callers choose their
 * own message; for example scheme "HTTPS", host "Auth.Host" and port 443 come back as "https",
 * "auth.host" and no port.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class PoolAuthorizationServerURLValidator {

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";

    private PoolAuthorizationServerURLValidator() {
    }

    public static String trimToNull(String configuredUrl) {
        if (configuredUrl == null) {
            return null;
        }

        String normalizedUrl = configuredUrl.trim();
        // Whitespace-only input is treated the same as null.
        return normalizedUrl.isEmpty() ? null : normalizedUrl;
    }

    public static String normalizeOptionalURL(String configuredUrl) {
        String normalizedUrl = trimToNull(configuredUrl);
        if (normalizedUrl == null) {
            return null;
        }

        URI uri = toURI(normalizedUrl);
        validateAdminUriShape(uri);
        return normalizedPersistenceUri(uri).toString();
    }

    /**
     * Parse failures are rethrown as INVALID_URL with the original exception as the cause.
     */
    private static URI toURI(String configuredUrl) {
        try {
            return new URI(configuredUrl);
        } catch (URISyntaxException e) {
            throw new ValidationException(FailureReason.INVALID_URL, e);
        }
    }

    private static void validateAdminUriShape(URI uri) {
        // The checks run in order and throw at the first failure, so a URI with a bad scheme and
        // user info reports only INVALID_SCHEME; a relative URI has a null scheme and fails here.
        String scheme = uri.getScheme();
        if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            throw new ValidationException(FailureReason.INVALID_SCHEME);
        }

        // getHost is null when the URI has no server-based authority, which ends up as
        // INVALID_HOST.
        String host = normalizeHost(uri.getHost());
        if (host == null || host.isBlank()) {
            throw new ValidationException(FailureReason.INVALID_HOST);
        }

        if (uri.getUserInfo() != null && !uri.getUserInfo().isBlank()) {
            throw new ValidationException(FailureReason.INVALID_USER_INFO);
        }
    }

    /**
     * The authority is rebuilt from parts, so user info, already rejected above, is left out and
     * an IPv6 host given without brackets is bracketed again by the URI constructor.
     */
    private static URI normalizedPersistenceUri(URI uri) {
        try {
            // The raw path, query and fragment keep their escapes, so an escaped slash or ampersand
            // keeps its meaning.
            return new URI(new URI(
                uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT),
                null,
                normalizeHostForComparison(uri.getHost()),
                normalizedPort(uri),
                null,
                null,
                null
            ) + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
        } catch (URISyntaxException e) {
            // A failure while rebuilding from the normalized parts is reported as a host problem.
            throw new ValidationException(FailureReason.INVALID_HOST, e);
        }
    }

    private static String normalizeHostForComparison(String host) {
        String normalizedHost = normalizeHost(host);
        return normalizedHost == null ? null : normalizedHost.toLowerCase(Locale.ROOT);
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        // The length check keeps a lone "[" from reaching substring(1, 0), which would throw.
        if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    private static int normalizedPort(URI uri) {
        int port = uri.getPort();
        // -1 tells the URI constructor to omit the port: https with 443 loses it, while http with
        // 443 keeps it.
        if (port < 0 || port == defaultPort(uri.getScheme())) {
            return -1;
        }
        return port;
    }

    private static int defaultPort(String scheme) {
        if (scheme == null) {
            return -1;
        }
        if (HTTP_SCHEME.equalsIgnoreCase(scheme)) {
            return 80;
        }
        if (HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            return 443;
        }
        return -1;
    }

    public enum FailureReason {
        INVALID_URL,
        INVALID_SCHEME,
        INVALID_HOST,
        INVALID_USER_INFO
    }

    /**
     * Unchecked, with the reason's enum name as its message, so callers that do not catch it still
     * see why it failed.
     */
    public static final class ValidationException extends IllegalArgumentException {
        private final FailureReason failureReason;

        ValidationException(FailureReason failureReason) {
            super(failureReason.name());
            this.failureReason = failureReason;
        }

        ValidationException(FailureReason failureReason, Throwable cause) {
            super(failureReason.name(), cause);
            this.failureReason = failureReason;
        }

        public FailureReason getFailureReason() {
            return failureReason;
        }
    }
}
