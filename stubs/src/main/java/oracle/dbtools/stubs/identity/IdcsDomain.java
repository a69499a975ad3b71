package oracle.dbtools.stubs.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an IDCS identity domain, served under {@code /idcs} of the {@link IdentityServer}
 * with its key, all state in memory:
 * <ul>
 * <li>{@code GET /idcs/.well-known/openid-configuration}: discovery, issuer {@code http://127.0.0.1:PORT/idcs},</li>
 * <li>{@code GET /idcs/oauth2/v1/authorize}: a code for the user named by {@code login_hint}, bound to
 * client, redirect URI and nonce, sent by redirect,</li>
 * <li>{@code POST /idcs/oauth2/v1/token} (form or JSON): grants client_credentials (admin tokens),
 * password (checks the user's password and status), refresh_token and authorization_code (with
 * an ID token),</li>
 * <li>admin calls with an admin token: {@code /admin/v1/Users} (create, find by
 * {@code userName eq "x"}), {@code UserStatusChanger/{id}}, {@code UserPasswordChanger/{id}}
 * (checks the old password when given, and the lengths of policy "PasswordPolicy"),
 * {@code PasswordPolicies/{id}} (read, update).</li>
 * </ul>
 * Any client id is accepted, as the core token endpoint does.
 */
public final class IdcsDomain implements HttpHandler {

    public static final String PATH = "/idcs"; //$NON-NLS-1$

    private static final Map<IdentityServer, IdcsDomain> DOMAINS = new ConcurrentHashMap<>();
    private static final Pattern USER_FILTER = Pattern.compile("userName eq \"(.*)\""); //$NON-NLS-1$

    private final IdentityServer server;
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Set<String> adminTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> policies = new ConcurrentHashMap<>();

    private IdcsDomain(IdentityServer server) {
        this.server = server;
        policies.put("PasswordPolicy", Json.createObjectBuilder().add("min_pwd_len", 8).add("max_pwd_len", 40).build()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    static void register(IdentityServer server) {
        IdcsDomain domain = new IdcsDomain(server);
        DOMAINS.put(server, domain);
        server.route(PATH + "/", domain); //$NON-NLS-1$
    }

    /** The domain served by the server. */
    public static IdcsDomain of(IdentityServer server) {
        return DOMAINS.get(server);
    }

    /** The domain's URL, also its issuer. */
    public String url() {
        return server.issuer() + PATH;
    }

    /** Adds an active user and answers its id. */
    public String addUser(String userName, String password, String email) {
        String id = UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
        Map<String, String> user = new ConcurrentHashMap<>(Map.of("id", id, "userName", userName, "password", password, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "email", email, "active", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        users.put(id, user);
        return id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        if (path.equals("/.well-known/openid-configuration")) { //$NON-NLS-1$
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("issuer", url()) //$NON-NLS-1$
                    .add("token_endpoint", url() + "/oauth2/v1/token").add("jwks_uri", server.jwkUrl()).build()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if (path.equals("/oauth2/v1/authorize")) { //$NON-NLS-1$
            authorize(exchange, IdentityServer.form(exchange));
        } else if (path.equals("/oauth2/v1/token")) { //$NON-NLS-1$
            token(exchange, params(exchange));
        } else if (path.startsWith("/admin/v1/") && adminTokens.contains(bearer(exchange))) { //$NON-NLS-1$
            admin(exchange, path.substring("/admin/v1/".length())); //$NON-NLS-1$
        } else {
            IdentityServer.sendJson(exchange, path.startsWith("/admin/v1/") ? 401 : 404, error("not_found")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> user = byName(query.get("login_hint")); //$NON-NLS-1$
        if (user == null || query.get("redirect_uri") == null || query.get("client_id") == null) { //$NON-NLS-1$ //$NON-NLS-2$
            IdentityServer.sendJson(exchange, 400, error("invalid_request")); //$NON-NLS-1$
            return;
        }
        String code = UUID.randomUUID().toString();
        Map<String, String> grant = new HashMap<>(query);
        grant.put("user", user.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
        codes.put(code, grant);
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.getOrDefault("client_id", ""); //$NON-NLS-1$ //$NON-NLS-2$
        Map<String, String> user;
        Map<String, String> code = null;
        switch (form.getOrDefault("grant_type", "")) { //$NON-NLS-1$ //$NON-NLS-2$
        case "client_credentials": { //$NON-NLS-1$
            String token = server.issue().issuer(url()).subject(clientId).audience(clientId).scope(form.get("scope")).sign(); //$NON-NLS-1$
            adminTokens.add(token);
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("access_token", token) //$NON-NLS-1$
                    .add("token_type", "Bearer").add("expires_in", 3600).build()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return;
        }
        case "password": //$NON-NLS-1$
            user = byName(form.get("username")); //$NON-NLS-1$
            user = user != null && user.get("password").equals(form.get("password")) ? user : null; //$NON-NLS-1$ //$NON-NLS-2$
            break;
        case "refresh_token": //$NON-NLS-1$
            user = users.get(refreshTokens.getOrDefault(form.getOrDefault("refresh_token", ""), "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            break;
        case "authorization_code": //$NON-NLS-1$
            code = codes.remove(form.getOrDefault("code", "")); //$NON-NLS-1$ //$NON-NLS-2$
            user = code != null && clientId.equals(code.get("client_id")) //$NON-NLS-1$
                    && String.valueOf(form.get("redirect_uri")).equals(code.get("redirect_uri")) ? users.get(code.get("user")) : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            break;
        default:
            IdentityServer.sendJson(exchange, 400, error("unsupported_grant_type")); //$NON-NLS-1$
            return;
        }
        if (user == null || !Boolean.parseBoolean(user.get("active"))) { //$NON-NLS-1$
            IdentityServer.sendJson(exchange, 400, error("invalid_grant")); //$NON-NLS-1$
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user.get("id")); //$NON-NLS-1$
        JsonObjectBuilder reply = Json.createObjectBuilder()
                .add("access_token", server.issue().issuer(url()).subject(user.get("userName")) //$NON-NLS-1$ //$NON-NLS-2$
                        .claim("user_id", user.get("id")).scope(form.get("scope")).sign()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .add("token_type", "Bearer").add("expires_in", 3600).add("refresh_token", refresh); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (code != null) {
            reply.add("id_token", server.issue().issuer(url()).audience(clientId).subject(user.get("userName")) //$NON-NLS-1$ //$NON-NLS-2$
                    .claim("email", user.get("email")).claim("nonce", code.get("nonce")).sign()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        IdentityServer.sendJson(exchange, 200, reply.build());
    }

    private void admin(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/", 2); //$NON-NLS-1$
        String id = parts.length > 1 ? parts[1] : null;
        JsonObject body = "GET".equals(method) ? null : Json.createReader(exchange.getRequestBody()).readObject(); //$NON-NLS-1$
        Map<String, String> user = id == null ? null : users.get(id);
        switch (parts[0] + " " + method) { //$NON-NLS-1$
        case "Users GET": { //$NON-NLS-1$
            Matcher filter = USER_FILTER.matcher(IdentityServer.form(exchange).getOrDefault("filter", "")); //$NON-NLS-1$ //$NON-NLS-2$
            Map<String, String> found = filter.matches() ? byName(filter.group(1)) : null;
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("totalResults", found == null ? 0 : 1) //$NON-NLS-1$
                    .add("Resources", found == null ? Json.createArrayBuilder() : Json.createArrayBuilder().add(scim(found))).build()); //$NON-NLS-1$
            return;
        }
        case "Users POST": //$NON-NLS-1$
            id = addUser(body.getString("userName"), body.getString("password"), body.getString("email", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            IdentityServer.sendJson(exchange, 201, scim(users.get(id)));
            return;
        case "UserStatusChanger PUT": //$NON-NLS-1$
            if (user != null && body.get("active") != null) { //$NON-NLS-1$
                user.put("active", String.valueOf(body.getBoolean("active"))); //$NON-NLS-1$ //$NON-NLS-2$
                IdentityServer.sendJson(exchange, 200, scim(user));
                return;
            }
            break;
        case "UserPasswordChanger PUT": { //$NON-NLS-1$
            JsonObject policy = policies.get("PasswordPolicy"); //$NON-NLS-1$
            String password = body.getString("password", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (user != null && user.get("password").equals(body.getString("oldPassword", user.get("password"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    && password.length() >= policy.getInt("min_pwd_len", 0) && password.length() <= policy.getInt("max_pwd_len", 255)) { //$NON-NLS-1$ //$NON-NLS-2$
                user.put("password", password); //$NON-NLS-1$
                IdentityServer.sendJson(exchange, 200, scim(user));
                return;
            }
            break;
        }
        case "PasswordPolicies GET": //$NON-NLS-1$
            if (policies.containsKey(id)) {
                IdentityServer.sendJson(exchange, 200, policies.get(id));
                return;
            }
            break;
        case "PasswordPolicies PUT": //$NON-NLS-1$
            if (policies.containsKey(id)) {
                JsonObjectBuilder merged = Json.createObjectBuilder(policies.get(id));
                body.forEach((name, value) -> merged.add(name, value));
                policies.put(id, merged.build());
                IdentityServer.sendJson(exchange, 200, policies.get(id));
                return;
            }
            break;
        default:
            break;
        }
        IdentityServer.sendJson(exchange, user == null && !parts[0].equals("PasswordPolicies") ? 404 : 400, error("invalid_request")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private Map<String, String> byName(String userName) {
        return users.values().stream().filter(user -> user.get("userName").equals(userName)).findFirst().orElse(null); //$NON-NLS-1$
    }

    private static JsonObject scim(Map<String, String> user) {
        return Json.createObjectBuilder().add("id", user.get("id")).add("userName", user.get("userName")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .add("active", Boolean.parseBoolean(user.get("active"))).build(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The form or JSON body, with the client id of a Basic authorization header. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params;
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("json")) { //$NON-NLS-1$ //$NON-NLS-2$
            params = new HashMap<>();
            JsonObject body = Json.createReader(new StringReader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).readObject();
            body.forEach((name, value) -> params.put(name, value.getValueType() == JsonValue.ValueType.STRING ? body.getString(name) : value.toString()));
        } else {
            params = IdentityServer.form(exchange);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization"); //$NON-NLS-1$
        if (authorization != null && authorization.startsWith("Basic ")) { //$NON-NLS-1$
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            params.put("client_id", pair.substring(0, Math.max(0, pair.indexOf(':')))); //$NON-NLS-1$
        }
        return params;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")); //$NON-NLS-1$
        return authorization.startsWith("Bearer ") ? authorization.substring(7) : ""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static JsonObject error(String code) {
        return Json.createObjectBuilder().add("error", code).build(); //$NON-NLS-1$
    }
}
