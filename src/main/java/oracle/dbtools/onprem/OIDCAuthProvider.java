/*
 * Authenticates a user against an OpenID Connect identity provider and turns a verified ID token
 * into a user JSON object. Both nested protocols first fetch the issuer's discovery document, then
 * download the JSON Web Key Set it names and check the token's claims and RS256 signature.
 * AuthCodeFlow first trades an authorization code at the token endpoint for the ID token, while
 * TokenExchange checks a token it was handed directly. AuthCodeFlow reuses TokenExchange's
 * verification and caches the verified token, so its getToken succeeds only after getUserDetails
 * has returned. Provider HTTP failures become AuthProtocolException carrying the upstream status,
 * or 502 when the call itself fails.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

class OIDCAuthProvider extends BAASAuthProvider {
    /**
     * Discovery path, joined to the issuer URL by appendPath so that a trailing slash on the
     * issuer does not produce a double slash.
     */
    private static final String OPENID_CONFIGURATION = "/.well-known/openid-configuration";

    OIDCAuthProvider(OIDCCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Any non-2xx reply is raised with the provider's own status code. Send failures, interrupts
     * and unparseable JSON are all mapped to 502 PROVIDER_UNAVAILABLE.
     */
    private static JsonObject getOpenIdConfiguration(
            String issuerURL,
            Protocol protocol,
            BAASHttpClients httpClients) throws AuthProtocolException {
        String requestURL = appendPath(issuerURL, OPENID_CONFIGURATION);
        HttpClient httpClient = httpClients.httpClient();

        HttpRequest request = httpClients.newRequestBuilder(URI.create(requestURL))
                .GET()
                .build();

        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                OnPremAuthMessages.discardResponseBody(response.body());
                throw new AuthProtocolException(
                        statusCode, "OpenID configuration unavailable", protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
            }
            try (InputStream body = response.body();
                 JsonReader reader = Json.createReader(body)) {
                return reader.readObject();
            }
        } catch (AuthProtocolException e) {
            // Rethrown unchanged so the status from the non-2xx branch is not overwritten by the
            // generic 502 below.
            throw e;
        } catch (Exception e) {
            throw new AuthProtocolException(
                    502, "OpenID configuration unavailable", protocol, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
        }
    }

    /**
     * Worked cases: "a/" with "/b" gives "a/b", "a" with "b" gives "a/b", and "a" with "/b" or
     * "a/" with "b" stay as "a/b".
     */
    private static String appendPath(String baseUrl, String path) {
        // If both strings are provided with the separator resolve by omitting one of them.
        if (baseUrl.endsWith("/") && path.startsWith("/"))
            return baseUrl.substring(0, baseUrl.length() - 1) + path;

        // If neither string is provided with the separator resolve by joining them explicitly.
        if (!baseUrl.endsWith("/") && !path.startsWith("/"))
            return baseUrl + "/" + path;

        // In any other case leave the strings untouched.
        return baseUrl + path;
    }

    /**
     * Reads claims from the payload segment without checking them again, so callers must verify
     * the token first. email is required and getString throws if it is absent. given_name and
     * family_name fall back to "-". iss is set to the configured IdP name, not the token's own
     * issuer claim.
     */
    private static JsonObject generateUserObject(String idpName, String idToken) {
        String[] parts = idToken.split("\\.");
        JsonObject profilePayload = Json.createReader(base64Decode(parts[1])).readObject();
        String email = profilePayload.getString("email");
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");

        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", generatePassword())
                .add("iss", idpName)
                .build();
    }

    private static InputStream base64Decode(String encodedString) {
        // JWT segments are URL-safe Base64 without padding, which getUrlDecoder accepts. An
        // illegal character throws IllegalArgumentException.
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Handles one authorization code. Verification runs at most once per instance, and its result
     * is kept in idToken.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final String redirectUri;
        private final Map<String, String> sessionMap;
        /**
         * Null until getUserDetails has verified a token. Once it is set, later getUserDetails
         * calls skip all provider round trips.
         */
        private String idToken = null;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        AuthCodeFlow(String authCode, String redirectUri, Map<String, String> sessionMap, Log log) {
            // Uses the default HTTP clients. The five-argument constructor lets callers inject
            // their own.
            this(authCode, redirectUri, sessionMap, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(
                String authCode,
                String redirectUri,
                Map<String, String> sessionMap,
                Log log,
                BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.sessionMap = sessionMap;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public String getToken() {
            // A token is available only after a successful getUserDetails. Any earlier call fails
            // with 503 INVALID_CONTROL_FLOW.
            if (idToken != null)
                return idToken;

            throw new AuthProtocolException(
                    503, "Invalid control flow", this.protocol, OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            // The cast requires an OIDCCredentials handler, which OnPremSecretHandlerProvider
            // returns for oidc_ methods and for google. Any other handler throws
            // ClassCastException here.
            OIDCCredentials credentials = (OIDCCredentials) secrets;

            if (idToken == null) {
                JsonObject oidcDiscover = getOpenIdConfiguration(
                        credentials.getIssuerURL(),
                        this.protocol,
                        httpClients);
                // getString throws if the discovery document lacks token_endpoint or jwks_uri.
                // Those exceptions are not converted to AuthProtocolException here.
                String tokenEndpoint = oidcDiscover.getString("token_endpoint");
                String jwksUri = oidcDiscover.getString("jwks_uri");
                JsonObject tokenResponse = exchangeAuthCode(credentials, tokenEndpoint);
                String token = tokenResponse.getString("id_token");
                // A TokenExchange is created only to reuse its key download and verification. It
                // receives this flow's protocol, so its failures are reported as AUTH_CODE_FLOW.
                TokenExchange verifier = new TokenExchange(
                        token,
                        this.protocol,
                        this.log,
                        this.httpClients);
                JsonObject jwks = verifier.getJWK(jwksUri);
                // The expected nonce comes from the session. A missing map or missing entry
                // becomes "", which verifyToken always rejects, so this flow cannot pass without a
                // stored nonce.
                if (!verifier.verifyToken(
                        token,
                        jwks,
                        credentials,
                        sessionMap == null ? "" : sessionMap.getOrDefault("nonce", ""))) {
                    throw new AuthProtocolException(403, "Invalid token", this.protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
                }

                // Stored only after every check has passed, so getToken never returns an
                // unverified token.
                idToken = token;
            }

            return generateUserObject(credentials.getIdpName(), idToken);
        }

        /**
         * Only an exact 200 is accepted here, unlike the 2xx range used for discovery. Each
         * failure is logged before the exception is thrown.
         */
        private JsonObject exchangeAuthCode(
                OIDCCredentials secrets,
                String tokenEndpoint) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
            // The client secret and the one-time code travel in this form-encoded body.
            String reqBody = "client_id=" + URLEncoder.encode(secrets.getClientId(), StandardCharsets.UTF_8)
                    + "&client_secret=" + URLEncoder.encode(secrets.getClientSecret(), StandardCharsets.UTF_8)
                    + "&redirect_uri=" + URLEncoder.encode(this.redirectUri, StandardCharsets.UTF_8)
                    + "&code=" + URLEncoder.encode(this.authCode, StandardCharsets.UTF_8)
                    + "&grant_type=authorization_code";

            HttpRequest request = httpClients.newRequestBuilder(URI.create(tokenEndpoint))
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            try {
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure(
                            "oidc", this.protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(
                            statusCode, "Invalid exchange request", this.protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }

                // The response stream is closed by try-with-resources once the JSON object has
                // been read.
                try (InputStream body = response.body()) {
                    return Json.createReader(body).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", this.protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(
                        502, "Identity provider unavailable", this.protocol, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }
    }

    /**
     * Verifies a caller-supplied ID token. On this path verifyToken is called without a nonce, so
     * no nonce claim is required.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        TokenExchange(String token, Log log) {
            // The public constructors fix the protocol to TOKEN_EXCHANGE. The private ones let
            // AuthCodeFlow pass its own protocol.
            this(token, Protocol.TOKEN_EXCHANGE, log, BAASHttpClients.defaults());
        }

        TokenExchange(String token, Log log, BAASHttpClients httpClients) {
            this(token, Protocol.TOKEN_EXCHANGE, log, httpClients);
        }

        private TokenExchange(String token, Protocol protocol, Log log) {
            this(token, protocol, log, BAASHttpClients.defaults());
        }

        private TokenExchange(
                String token,
                Protocol protocol,
                Log log,
                BAASHttpClients httpClients) {
            this.token = token;
            this.protocol = protocol;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OIDCCredentials credentials = (OIDCCredentials) secrets;
            // Each call fetches the discovery document and key set again. Nothing is cached
            // between calls.
            JsonObject oidcDiscover = getOpenIdConfiguration(
                    credentials.getIssuerURL(),
                    this.protocol,
                    httpClients);
            String jwksUri = oidcDiscover.getString("jwks_uri");

            try {
                // Parsing errors from a malformed token, such as bad Base64, missing segments or
                // missing claims, reach the generic catch and become 403 INVALID_TOKEN. An
                // AuthProtocolException from getJWK keeps its own status.
                JsonObject jwks = getJWK(jwksUri);
                if (verifyToken(token, jwks, credentials))
                    return generateUserObject(credentials.getIdpName(), token);
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                throw new AuthProtocolException(
                        403, "Invalid token", this.protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
            }

            // Reached when verifyToken returns false, either from a failed claim check, no
            // matching key or a bad signature.
            throw new AuthProtocolException(403, "Invalid token", this.protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
        }

        /**
         * Follows the same pattern as exchangeAuthCode: a non-200 reply keeps its status, and any
         * other failure is logged and mapped to 502.
         */
        private JsonObject getJWK(String jwksUri) throws AuthProtocolException {
            try {
                HttpClient client = httpClients.httpClient();
                HttpRequest request = httpClients.newRequestBuilder(URI.create(jwksUri))
                        .GET()
                        .build();

                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure(
                            "oidc", this.protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(
                            statusCode, "Signing keys unavailable", this.protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }

                try (InputStream body = response.body()) {
                    return Json.createReader(body).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", this.protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(
                        502, "Signing keys unavailable", this.protocol, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Builds an RSA public key from the JWK's n and e values and checks the SHA256withRSA
         * signature over the encoded header and payload. A key without n, e or kty, or a signature
         * segment that is not valid Base64url, throws before the try block and reaches the caller.
         * Failures inside the try are logged and return false.
         */
        private boolean verifySignature(String[] jwtParts, JsonObject keyObject) throws AuthProtocolException {
            String nValue = keyObject.getString("n");
            String eValue = keyObject.getString("e");
            String kty = keyObject.getString("kty");
            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

            try {
                // Base64 decode the modulus and exponent
                byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);

                // Construct BigInteger values from the modulus and exponent
                RSAPublicKeySpec spec = new RSAPublicKeySpec(
                        new BigInteger(1, modulusBytes),
                        new BigInteger(1, exponentBytes)
                );

                // Generate the public key from the RSAPublicKeySpec
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(spec);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);
                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                // The signature covers the encoded segments exactly as they appear in the token,
                // joined by a dot, not the decoded JSON.
                signature.update(headerAndPayload.getBytes());

                return signature.verify(sign);
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure(
                        "oidc", this.protocol, 403, OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED));
                return false;
            }
        }

        private boolean verifyToken(String idToken, JsonObject jwks, OIDCCredentials credentials)
                throws AuthProtocolException {
            // A null nonce skips the nonce check entirely, unlike "", which fails it.
            return verifyToken(idToken, jwks, credentials, null);
        }

        /**
         * Checks run in order and stop at the first failure. For example, with exp=1000 and
         * iat=900, now=950 passes, now=1000 fails because it is not before exp, and now=899 fails
         * because it is before iat. A missing iss, exp or iat claim throws instead of returning
         * false.
         */
        private boolean verifyToken(
                String idToken,
                JsonObject jwks,
                OIDCCredentials credentials,
                String expectedNonce) throws AuthProtocolException {
            String issuer = credentials.getIssuerURL();
            String[] jwtParts = idToken.split("\\.");
            JsonObject jwtHeader = Json.createReader(base64Decode(jwtParts[0])).readObject();
            JsonObject jwtPayload = Json.createReader(base64Decode(jwtParts[1])).readObject();
            long nowSeconds = Instant.now().getEpochSecond();

            // A missing alg becomes "" and is rejected, so only RS256 tokens go on to signature
            // checking.
            if (!"RS256".equals(jwtHeader.getString("alg", "")) ||
                    !jwtPayload.getString("iss").equals(issuer) ||
                    !audienceMatches(jwtPayload.get("aud"), credentials.getClientId()) ||
                    nowSeconds >= jwtPayload.getJsonNumber("exp").longValue() ||
                    nowSeconds < jwtPayload.getJsonNumber("iat").longValue() ||
                    (expectedNonce != null && (
                            expectedNonce.isBlank() ||
                                    !expectedNonce.equals(jwtPayload.getString("nonce", null)))))
                return false;

            // A token without kid gets "", and a key without kid gets null, so those two never
            // pair up.
            String keyId = jwtHeader.getString("kid", "");
            JsonArray keysArray = jwks.getJsonArray("keys");

            // The first key whose kid matches decides the result, and later duplicates are
            // ignored. getValuesAs throws ClassCastException if an entry is not a JSON object.
            for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
                String kid = keyObject.getString("kid", null);

                if (!keyId.equals(kid))
                    continue;

                return verifySignature(jwtParts, keyObject);
            }

            return false;
        }

        /**
         * aud may be a single string or an array. For example, ["x", 5, "cid"] matches client id
         * "cid" because non-string entries are skipped. A null or any other JSON type never
         * matches.
         */
        private boolean audienceMatches(JsonValue audience, String clientId) {
            if (audience instanceof JsonString audienceString)
                return clientId.equals(audienceString.getString());

            if (audience instanceof JsonArray audienceArray) {
                return audienceArray.stream()
                        .filter(JsonString.class::isInstance)
                        .map(JsonString.class::cast)
                        .anyMatch(value -> clientId.equals(value.getString()));
            }

            return false;
        }
    }
}
