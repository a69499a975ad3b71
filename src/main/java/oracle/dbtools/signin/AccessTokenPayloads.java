/*
 * Builds each token in one pass from the payload, the clock and the key given at construction.
 * Claims are gathered into an ordered map, written as JSON and encoded, then the encoded text is
 * signed and the signature appended. The instance keeps no per-token state, so each call stands
 * alone.
 */
package oracle.dbtools.signin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes access tokens: {@code base64url(JSON claims) "." base64url(HMAC of the first part)}, signed
 * with the schema's key. The claims: pool, service, schema, subject and roles, redirect path, issue
 * and expiry time (seconds since the epoch) and a random {@code jti}.
 */
final class AccessTokenPayloads {

    AccessTokenPayloads(Log log, TimingClock clock, SecretKey key, RoleBasedPrincipals principals, TimeDuration lifetime,
            SecureEntropy entropy) {
        this.log = log;
        this.clock = clock;
        this.key = key;
        this.lifetime = lifetime;
        this.entropy = entropy;
    }

    String tokenPayload(AccessTokenPayload payload) throws JsonProcessingException, GeneralSecurityException {
        // Whole seconds, truncated: a clock reading of 1500999 ms gives 1500.
        long issued = clock.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("pool", payload.id.pool());
        claims.put("service", payload.id.service());
        claims.put("schema", payload.id.schema());
        claims.put("sub", payload.principal.getName());
        claims.put("roles", payload.principal.roles());
        claims.put("redirect_path", payload.redirectPath);
        claims.put("iat", issued);
        // Expiry is the issue time plus the lifetime in seconds; a lifetime of 1h adds 3600.
        claims.put("exp", issued + lifetime.convertTo(java.util.concurrent.TimeUnit.SECONDS));
        // 16 random bytes encode to 22 base64url characters.
        claims.put("jti", B64.encodeToString(entropy.bytes(16)));
        // The LinkedHashMap keeps the claims in insertion order in the JSON.
        String body = B64.encodeToString(JSON.writeValueAsBytes(claims));
        // Makes a new Mac on each call, using whatever algorithm the key reports.
        Mac mac = Mac.getInstance(key.getAlgorithm());
        mac.init(key);
        // The signature covers the encoded body text, not the raw JSON, so a verifier must check
        // it against the first part of the token exactly as sent.
        String signature = B64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
        log.fine("Access token made for " + payload.principal.getName());
        return body + '.' + signature;
    }

    TimeDuration tokenLifeTime() {
        return lifetime;
    }

    /**
     * URL-safe and unpadded, so neither part contains '+', '/' or '=', and the '.' separator stays
     * unambiguous.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Log log;
    private final TimingClock clock;
    private final SecretKey key;
    private final TimeDuration lifetime;
    private final SecureEntropy entropy;
}
