package oracle.dbtools.oauth.jwt.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile.JWKURLTrustMode;

/**
 * Checks the URLs that a schema's JWT profile names. With an allow list
 * ({@code security.jwks.allowed.urls}) a URL must equal an entry, or lie below an entry that ends
 * with {@code /} (or be that entry without its {@code /}); without one it must use HTTPS.
 */
public final class JWKURLValidator {
    private JWKURLValidator() {
    }

    /**
     * @return why the JWK URL is trusted
     * @throws MalformedURLException when it is not
     */
    public static JWKURLTrustMode validateConfiguredSchemaJWKURL(URL jwkURL, List<String> allowedUrls)
            throws MalformedURLException {
        String url = jwkURL.toExternalForm();
        if (!NullOrEmpty.nullOrEmpty(allowedUrls)) {
            for (String allowed : allowedUrls) {
                if (url.equals(allowed) || allowed.endsWith("/") && (url + "/").startsWith(allowed)) {
                    return JWKURLTrustMode.ALLOW_LISTED;
                }
            }
            throw new MalformedURLException("The URL is not allowed by security.jwks.allowed.urls: " + url);
        }
        if (!"https".equalsIgnoreCase(jwkURL.getProtocol())) {
            throw new MalformedURLException("The URL must use https: " + url);
        }
        return JWKURLTrustMode.HTTPS;
    }

    /**
     * @return the authorization server URL without a trailing {@code /}, or null when none is
     *         given
     * @throws MalformedURLException when the URL is malformed or not trusted
     */
    public static String normalizeConfiguredSchemaAuthorizationServerURL(String url, List<String> allowedUrls)
            throws MalformedURLException {
        if (url == null || url.isBlank()) {
            return null;
        }
        String trimmed = url.trim();
        validateConfiguredSchemaJWKURL(new URL(trimmed), allowedUrls);
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }
}
