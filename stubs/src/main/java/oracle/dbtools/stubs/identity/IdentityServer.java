package oracle.dbtools.stubs.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the OAuth2/OpenID Connect identity service (an identity cloud service tenant)
 * that issues the bearer tokens the program checks. It runs the JDK's HTTP server on
 * 127.0.0.1 and serves, from one RSA key made when the class loads:
 * <ul>
 * <li>{@code GET /oauth2/v1/keys}: the JWK set with the public key,</li>
 * <li>{@code POST /oauth2/v1/token}: RS256-signed access tokens of the client_credentials grant
 * for the form parameters {@code client_id} (the subject), {@code audience}, {@code scope} and
 * {@code roles} (comma-separated);
 * every caller gets the token it asks for.</li>
 * </ul>
 * Tests mint tokens without HTTP through {@link #token()}. Further handlers (for example the
 * identity-administration calls) are added with {@link #route(String, HttpHandler)}, from
 * {@link #registerExtensions()}.
 *
 * <p>Run standalone: {@code java ... oracle.dbtools.stubs.identity.IdentityServer port}.
 */
public final class IdentityServer implements AutoCloseable {

    /** Path of the JWK set. */
    public static final String KEYS_PATH = "/oauth2/v1/keys";
    /** Path of the token endpoint. */
    public static final String TOKEN_PATH = "/oauth2/v1/token";
    /** Audience of the tokens issued when the request names none. */
    public static final String DEFAULT_AUDIENCE = "mcp-clients";

    private static final KeyPair KEY = rsaKey();
    private static final String KEY_ID = UUID.randomUUID().toString();

    private final HttpServer server;
    private final String audience;

    private IdentityServer(int port, String audience) throws IOException {
        this.audience = audience;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(KEYS_PATH, exchange -> sendJson(exchange, 200, jwks()));
        route(TOKEN_PATH, this::tokenEndpoint);
        registerExtensions();
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1.
     * @param port the port, 0 for a free one
     * @param audience audience of tokens whose request names none, null for {@link #DEFAULT_AUDIENCE}
     */
    public static IdentityServer start(int port, String audience) throws IOException {
        return new IdentityServer(port, audience == null ? DEFAULT_AUDIENCE : audience);
    }

    public static void main(String[] args) throws IOException {
        IdentityServer server = start(Integer.parseInt(args[0]), null);
        System.out.println("issuer:  " + server.issuer());
        System.out.println("jwk set: " + server.jwkUrl());
        System.out.println("token:   " + server.tokenUrl());
    }

    /**
     * Handlers beyond the core endpoints register here, one line each.
     */
    private void registerExtensions() {
        IdcsDomain.register(this);
    }

    /** Adds a handler for the requests whose path starts with {@code path}. */
    public IdentityServer route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The issuer, {@code http://127.0.0.1:PORT}. */
    public String issuer() {
        return "http://127.0.0.1:" + port();
    }

    public String jwkUrl() {
        return issuer() + KEYS_PATH;
    }

    public String tokenUrl() {
        return issuer() + TOKEN_PATH;
    }

    /** A token builder with this server's issuer and audience. */
    public Token issue() {
        return token().issuer(issuer()).audience(audience);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A builder of a token signed with the stand-in's key. */
    public static Token token() {
        return new Token();
    }

    /** The public key as a JWK set. */
    public static JsonObject jwks() {
        RSAPublicKey key = (RSAPublicKey) KEY.getPublic();
        return Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(Json.createObjectBuilder()
                .add("kty", "RSA")
                .add("kid", KEY_ID)
                .add("use", "sig")
                .add("alg", "RS256")
                .add("n", base64Url(unsigned(key.getModulus())))
                .add("e", base64Url(unsigned(key.getPublicExponent()))))).build();
    }

    private void tokenEndpoint(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, error("invalid_request"));
            return;
        }
        Map<String, String> form = form(exchange);
        String subject = form.get("client_id");
        if (!"client_credentials".equals(form.get("grant_type"))) {
            sendJson(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        if (subject == null || subject.isBlank()) {
            sendJson(exchange, 400, error("invalid_client"));
            return;
        }
        Token token = issue().subject(subject).scope(form.get("scope"));
        if (form.get("audience") != null) {
            token.audience(form.get("audience"));
        }
        if (form.get("roles") != null) {
            token.roles(List.of(form.get("roles").trim().split("\\s*,\\s*")));
        }
        JsonObjectBuilder reply = Json.createObjectBuilder()
                .add("access_token", token.sign())
                .add("token_type", "Bearer")
                .add("expires_in", token.lifetime.getSeconds());
        if (token.scope != null) {
            reply.add("scope", token.scope);
        }
        sendJson(exchange, 200, reply.build());
    }

    private static JsonObject error(String code) {
        return Json.createObjectBuilder().add("error", code).build();
    }

    /** Reads an {@code application/x-www-form-urlencoded} body together with the query string. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[] { query, body }) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Writes a JSON reply. */
    public static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The claims of one token; {@link #sign()} gives the compact RS256 JWT.
     */
    public static final class Token {
        private final Map<String, Object> claims = new LinkedHashMap<>();
        private String scope;
        private Duration lifetime = Duration.ofHours(1);
        private Instant issuedAt = Instant.now();

        private Token() {
        }

        public Token issuer(String issuer) {
            return claim("iss", issuer);
        }

        public Token subject(String subject) {
            return claim("sub", subject);
        }

        public Token audience(String audience) {
            return claim("aud", audience);
        }

        /** Space-separated scopes. */
        public Token scope(String scope) {
            this.scope = scope;
            return claim("scope", scope);
        }

        /** Roles, in the {@code roles} claim. */
        public Token roles(List<String> roles) {
            return claim("roles", roles);
        }

        /** Sets the issue time; expiry follows it by the lifetime. */
        public Token issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Token lifetime(Duration lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** Any other claim: a String or List of Strings; null removes it. */
        public Token claim(String name, Object value) {
            if (value == null) {
                claims.remove(name);
            } else {
                claims.put(name, value);
            }
            return this;
        }

        /** Signs the claims with the stand-in's key. */
        public String sign() {
            JsonObjectBuilder payload = Json.createObjectBuilder()
                    .add("iat", issuedAt.getEpochSecond())
                    .add("exp", issuedAt.plus(lifetime).getEpochSecond())
                    .add("jti", UUID.randomUUID().toString());
            for (Map.Entry<String, Object> claim : claims.entrySet()) {
                Object value = claim.getValue();
                if (value instanceof List<?> list) {
                    JsonArrayBuilder array = Json.createArrayBuilder();
                    list.forEach(item -> array.add(String.valueOf(item)));
                    payload.add(claim.getKey(), array);
                } else {
                    payload.add(claim.getKey(), String.valueOf(value));
                }
            }
            JsonObject header = Json.createObjectBuilder().add("alg", "RS256").add("typ", "JWT").add("kid", KEY_ID).build();
            String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + '.'
                    + base64Url(payload.build().toString().getBytes(StandardCharsets.UTF_8));
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(KEY.getPrivate());
                signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
                return signingInput + '.' + base64Url(signature.sign());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static KeyPair rsaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
