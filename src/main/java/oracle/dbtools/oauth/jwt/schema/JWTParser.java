/*
 * Checks a compact JWT signed with RS256 and returns its claims only when every check passes.
 * parse splits the token and reads the header and payload as JSON. It then verifies the signature
 * with the RSA key that the header's kid selects, and checks the issuer, the audience and the exp,
 * nbf and iat times. Keys are kept in one concurrent map shared by all calls. When a kid is
 * missing from the map, loadKeys fetches the JWK set and adds its RSA keys, and the lookup is
 * tried once more.
 */
package oracle.dbtools.oauth.jwt.schema;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.oauth.jwt.common.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.common.InvalidJWTException;
import oracle.dbtools.oauth.jwt.common.JWTClaim;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Verifies a compact RS256 JWT against the JWK set of a JWT profile: the signature with the key
 * the token's {@code kid} names, then the issuer, the audience, the {@code exp}/{@code nbf} times
 * within the allowed clock skew, and the age from {@code iat} when an allowed age is set. The JWK
 * set is fetched when a token names a key not yet known.
 */
public class JWTParser {

    private final String jwkUrl;
    private final String issuer;
    private final String audience;
    private final String roleClaimName;
    private final TimeDuration allowedSkew;
    private final TimeDuration allowedAge;
    /**
     * Public keys by kid, filled by loadKeys and read by every parse call. Entries are added or
     * replaced but never removed.
     */
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();

    /**
     * @param jwkUrl URL of the JWK set
     * @param issuer the required {@code iss}
     * @param audience the audience {@code aud} must hold
     * @param roleClaimName the claim holding roles, or null
     */
    public JWTParser(String jwkUrl, String issuer, String audience, String roleClaimName) {
        // Without a profile, both the skew and the age are TimeDuration.disabled(). parse runs the
        // age check only when allowedAge.toMillis() is positive.
        this(jwkUrl, issuer, audience, roleClaimName, TimeDuration.disabled(), TimeDuration.disabled());
    }

    /**
     * Checks the tokens of a schema's JWT profile, with its allowed clock skew and token age.
     */
    public JWTParser(JWTProfile profile) {
        this(profile.jwkURL().toString(), profile.issuer(), profile.audience(), profile.roleClaimName(),
                profile.allowedSkew(), profile.allowedAge());
    }

    private JWTParser(String jwkUrl, String issuer, String audience, String roleClaimName,
            TimeDuration allowedSkew, TimeDuration allowedAge) {
        this.jwkUrl = jwkUrl;
        this.issuer = issuer;
        this.audience = audience;
        this.roleClaimName = roleClaimName;
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
    }

    public JWTClaimsSet parse(String token) throws InvalidTimeValueException, InvalidJWTException,
            InvalidJWKStateException, SignatureException, JWTClaim.InvalidJWTClaimsException {
        // A limit of -1 keeps trailing empty parts, so "h.p." yields three parts with an empty
        // signature, which then fails in verify, rather than two parts.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new InvalidJWTException("The token is not a signed JWT");
        }
        JsonObject header = json(parts[0]);
        JsonObject payload = json(parts[1]);
        // Only RS256 is accepted. A header without alg reads as null and is refused.
        if (!"RS256".equals(header.getString("alg", null))) {
            throw new InvalidJWTException("Unsupported JWT algorithm: " + header.get("alg"));
        }
        // The signature is checked before any claim is read. A header without kid looks up the key
        // stored under the empty string.
        verify(parts, key(header.getString("kid", "")));

        JWTClaimsSet claims = new JWTClaimsSet(payload, roleClaimName);
        JWTClaim iss = claims.getJWTClaim("iss").orElse(null);
        String tokenIssuer = iss == null ? null : iss.getStringValue();
        // A parser built with no issuer refuses every token, since null never passes this test.
        if (issuer == null || !issuer.equals(tokenIssuer)) {
            throw new JWTClaim.InvalidJWTClaimsException("Untrusted token issuer: " + tokenIssuer);
        }
        JWTClaim aud = claims.getJWTClaim("aud").orElse(null);
        // aud may be a single string or an array. An array passes when any entry equals the
        // configured audience, and a string passes only when it is equal. With no configured
        // audience, every token is refused.
        boolean audienceArray = aud != null && aud.value().getValueType() == JsonValue.ValueType.ARRAY;
        if (aud == null || audience == null
                || !(audienceArray ? aud.getStringValues().contains(audience) : audience.equals(aud.getStringValue()))) {
            throw new JWTClaim.InvalidJWTClaimsException("The token is not meant for this audience");
        }
        // All times are compared in whole epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        long skew = allowedSkew.convertTo(TimeUnit.SECONDS);
        Long expires = time(payload, "exp");
        // The skew extends the expiry. With exp 1000 and a 60 second skew, a token passes at now
        // 1059 and is refused at 1060. A token without exp is always refused.
        if (expires == null || expires + skew <= now) {
            throw new InvalidTimeValueException("The token has expired");
        }
        Long notBefore = time(payload, "nbf");
        // nbf is optional. With nbf 1000 and a 60 second skew, the token is accepted from now 940.
        if (notBefore != null && notBefore - skew > now) {
            throw new InvalidTimeValueException("The token is not valid yet");
        }
        // When an age is set, iat becomes required. With iat 1000, an age of 300 seconds and a
        // skew of 60, now 1360 passes and 1361 is refused.
        if (allowedAge.toMillis() > 0) {
            Long issuedAt = time(payload, "iat");
            if (issuedAt == null || issuedAt + allowedAge.convertTo(TimeUnit.SECONDS) + skew < now) {
                throw new InvalidTimeValueException("The token is older than the allowed age");
            }
        }
        return claims;
    }

    /**
     * Verifies a SHA-256 RSA signature over the header and payload text exactly as the token
     * carried it, not over re-encoded JSON.
     */
    private static void verify(String[] parts, PublicKey key) throws SignatureException, InvalidJWTException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(decode(parts[2]))) {
                throw new SignatureException("The token signature does not match");
            }
        } catch (SignatureException e) {
            // The SignatureException catch must stay before the GeneralSecurityException catch,
            // its supertype, so a mismatch is rethrown as it is instead of being wrapped.
            throw e;
        } catch (IllegalArgumentException e) {
            // Decoding the signature part throws IllegalArgumentException for characters outside
            // the URL-safe base64 alphabet.
            throw new InvalidJWTException("The token signature is not base64url", e);
        } catch (GeneralSecurityException e) {
            // Other provider failures, such as a key that cannot initialise RSA verification, are
            // reported as a SignatureException.
            throw new SignatureException(e);
        }
    }

    /**
     * The JWK set is fetched at most once per call. A kid still absent after that fetch is
     * refused, and every later token with that kid fetches the set again.
     */
    private PublicKey key(String kid) throws InvalidJWKStateException {
        PublicKey key = keys.get(kid);
        if (key == null) {
            loadKeys();
            key = keys.get(kid);
        }
        if (key == null) {
            throw new InvalidJWKStateException("No key " + kid + " in the JWK set " + jwkUrl);
        }
        return key;
    }

    /**
     * Fetches the JWK set with a new HTTP client and a 10 second connect timeout, and adds each
     * RSA key under its kid.
     */
    private void loadKeys() throws InvalidJWKStateException {
        if (jwkUrl == null || jwkUrl.isBlank()) {
            throw new InvalidJWKStateException("No JWK set URL is configured");
        }
        try {
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(HttpRequest.newBuilder(URI.create(jwkUrl)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is refused.
            if (response.statusCode() != 200) {
                throw new InvalidJWKStateException("The JWK set " + jwkUrl + " answered " + response.statusCode());
            }
            JsonObject set;
            try (JsonReader reader = Json.createReader(new StringReader(response.body()))) {
                set = reader.readObject();
            }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // A set without a keys array gives a NullPointerException, and an entry that is not an
            // object gives a ClassCastException. Both reach the catch below.
            for (JsonValue value : set.getJsonArray("keys")) {
                JsonObject jwk = value.asJsonObject();
                // Keys whose kty is not RSA are skipped. An RSA key without kid is stored under
                // the empty string.
                if ("RSA".equals(jwk.getString("kty", null))) {
                    // n and e are unsigned big-endian integers, hence signum 1, so a first byte of
                    // 0x80 or more is not read as negative.
                    keys.put(jwk.getString("kid", ""), factory.generatePublic(new RSAPublicKeySpec(
                            new BigInteger(1, decode(jwk.getString("n"))), new BigInteger(1, decode(jwk.getString("e"))))));
                }
            }
        } catch (IOException | JsonException | ClassCastException | NullPointerException
                 | IllegalArgumentException | GeneralSecurityException e) {
            throw new InvalidJWKStateException("Unable to read the JWK set " + jwkUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new InvalidJWKStateException("Interrupted reading the JWK set " + jwkUrl, e);
        }
    }

    /**
     * Returns null for an absent claim and a whole number of seconds for a numeric one, dropping
     * any fraction. Any other JSON type, including JSON null, throws.
     */
    private static Long time(JsonObject payload, String name) throws InvalidTimeValueException {
        JsonValue value = payload.get(name);
        if (value == null) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.NUMBER) {
            throw new InvalidTimeValueException("Claim " + name + " is not a number");
        }
        return payload.getJsonNumber(name).longValue();
    }

    /**
     * A part that is not base64url, or whose UTF-8 text is not a JSON object, becomes an
     * InvalidJWTException.
     */
    private static JsonObject json(String part) throws InvalidJWTException {
        try (JsonReader reader = Json.createReader(new StringReader(new String(decode(part), StandardCharsets.UTF_8)))) {
            return reader.readObject();
        } catch (JsonException | IllegalArgumentException e) {
            throw new InvalidJWTException("The token is not a JWT", e);
        }
    }

    /**
     * Java's URL decoder accepts the unpadded form that JWT parts use.
     */
    private static byte[] decode(String part) {
        return Base64.getUrlDecoder().decode(part);
    }
}
