package oracle.dbtools.oauth.jwt.profile.common;

import java.net.URL;
import java.util.List;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * How the bearer JWTs of a schema are checked: where the signing keys are found, the issuer and
 * audience a token must name, the allowed clock skew and token age, the limits of a JWK set fetch,
 * the claim that carries roles, the external authorization server, and the scopes and roles a
 * token may grant.
 */
public record JWTProfile(URL jwkURL, String issuer, String audience, TimeDuration allowedSkew,
        TimeDuration allowedAge, int jwksMaxSize, TimeDuration jwksConnectionTimeout,
        TimeDuration jwksReadTimeout, String roleClaimName, String authorizationServerURL,
        List<String> allowedScopes, List<String> allowedRoles, JWKURLTrustMode trustMode) {

    /**
     * Why a JWK URL is trusted.
     */
    public enum JWKURLTrustMode {
        /** The URL matches an entry of {@code security.jwks.allowed.urls}. */
        ALLOW_LISTED,
        /** No allow list is configured and the URL uses HTTPS. */
        HTTPS
    }
}
