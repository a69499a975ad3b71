/*
 * Serves an in-memory identity domain under /idcs of an IdentityServer, signing its tokens with
 * that server's key and keeping users, codes, refresh tokens, admin tokens and password policies
 * in maps held by each instance. register builds one domain per server and routes it there, and
 * handle dispatches each request by its path to authorize, token or admin.
 */
package oracle.dbtools.stubs.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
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
 * <li>{@code POST /idcs/oauth2/v1/token} (form): grants client_credentials (admin tokens),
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

    public static final String PATH = "/idcs";

    private static final Map<IdentityServer, IdcsDomain> DOMAINS = new ConcurrentHashMap<>();
    /**
     * Only a filter of the exact form userName eq "x" is understood; any other SCIM filter finds
     * nobody and gives zero results.
     */
    private static final Pattern USER_FILTER = Pattern.compile("userName eq \"(.*)\"");

    private final IdentityServer server;
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Set<String> adminTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> policies = new ConcurrentHashMap<>();

    private IdcsDomain(IdentityServer server) {
        this.server = server;
        policies.put("PasswordPolicy", Json.createObjectBuilder().add("min_pwd_len", 8).add("max_pwd_len", 40).build());
    }

    static void register(IdentityServer server) {
        IdcsDomain domain = new IdcsDomain(server);
        DOMAINS.put(server, domain);
        server.route(PATH + "/", domain);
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
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> user = new ConcurrentHashMap<>(Map.of("id", id, "userName", userName, "password", password,
                "email", email, "active", "true"));
        users.put(id, user);
        return id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        if (path.equals("/.well-known/openid-configuration")) {
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("issuer", url())
                    .add("token_endpoint", url() + "/oauth2/v1/token").add("jwks_uri", server.jwkUrl()).build());
        } else if (path.equals("/oauth2/v1/authorize")) {
            // The code is issued at once for the login_hint user, without the sign-in a real
            // authorize endpoint asks for, and redirect_uri is not checked against any registered
            // value.
            authorize(exchange, IdentityServer.form(exchange));
        } else if (path.equals("/oauth2/v1/token")) {
            token(exchange, params(exchange));
        } else if (path.startsWith("/admin/v1/") && adminTokens.contains(bearer(exchange))) {
            admin(exchange, path.substring("/admin/v1/".length()));
        } else {
            IdentityServer.sendJson(exchange, path.startsWith("/admin/v1/") ? 401 : 404, error("not_found"));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> user = byName(query.get("login_hint"));
        if (user == null || query.get("redirect_uri") == null || query.get("client_id") == null) {
            IdentityServer.sendJson(exchange, 400, error("invalid_request"));
            return;
        }
        String code = UUID.randomUUID().toString();
        Map<String, String> grant = new HashMap<>(query);
        grant.put("user", user.get("id"));
        codes.put(code, grant);
        // The redirect carries only the code; a state parameter in the request is not sent back,
        // unlike an OAuth server, which returns it.
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.getOrDefault("client_id", "");
        Map<String, String> user;
        Map<String, String> code = null;
        switch (form.getOrDefault("grant_type", "")) {
        case "client_credentials": {
            // No client secret is checked here, and every token from this grant opens the admin
            // calls, whereas an identity domain authenticates the client and needs it to be
            // granted an administrator role.
            String token = server.issue().issuer(url()).subject(clientId).audience(clientId).scope(form.get("scope")).sign();
            adminTokens.add(token);
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("access_token", token)
                    .add("token_type", "Bearer").add("expires_in", 3600).build());
            return;
        }
        case "password":
            user = byName(form.get("username"));
            user = user != null && user.get("password").equals(form.get("password")) ? user : null;
            break;
        case "refresh_token":
            user = users.get(refreshTokens.getOrDefault(form.getOrDefault("refresh_token", ""), ""));
            break;
        case "authorization_code":
            code = codes.remove(form.getOrDefault("code", ""));
            user = code != null && clientId.equals(code.get("client_id"))
                    && String.valueOf(form.get("redirect_uri")).equals(code.get("redirect_uri")) ? users.get(code.get("user")) : null;
            break;
        default:
            IdentityServer.sendJson(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        if (user == null || !Boolean.parseBoolean(user.get("active"))) {
            IdentityServer.sendJson(exchange, 400, error("invalid_grant"));
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user.get("id"));
        JsonObjectBuilder reply = Json.createObjectBuilder()
                .add("access_token", server.issue().issuer(url()).subject(user.get("userName"))
                        .claim("user_id", user.get("id")).scope(form.get("scope")).sign())
                .add("token_type", "Bearer").add("expires_in", 3600).add("refresh_token", refresh);
        if (code != null) {
            reply.add("id_token", server.issue().issuer(url()).audience(clientId).subject(user.get("userName"))
                    .claim("email", user.get("email")).claim("nonce", code.get("nonce")).sign());
        }
        IdentityServer.sendJson(exchange, 200, reply.build());
    }

    private void admin(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/", 2);
        String id = parts.length > 1 ? parts[1] : null;
        JsonObject body = "GET".equals(method) ? null : Json.createReader(exchange.getRequestBody()).readObject();
        Map<String, String> user = id == null ? null : users.get(id);
        switch (parts[0] + " " + method) {
        case "Users GET": {
            Matcher filter = USER_FILTER.matcher(IdentityServer.form(exchange).getOrDefault("filter", ""));
            Map<String, String> found = filter.matches() ? byName(filter.group(1)) : null;
            IdentityServer.sendJson(exchange, 200, Json.createObjectBuilder().add("totalResults", found == null ? 0 : 1)
                    .add("Resources", found == null ? Json.createArrayBuilder() : Json.createArrayBuilder().add(scim(found))).build());
            return;
        }
        case "Users POST":
            id = addUser(body.getString("userName"), body.getString("password"), body.getString("email", ""));
            IdentityServer.sendJson(exchange, 201, scim(users.get(id)));
            return;
        case "UserStatusChanger PUT":
            if (user != null && body.get("active") != null) {
                user.put("active", String.valueOf(body.getBoolean("active")));
                IdentityServer.sendJson(exchange, 200, scim(user));
                return;
            }
            break;
        case "UserPasswordChanger PUT": {
            JsonObject policy = policies.get("PasswordPolicy");
            String password = body.getString("password", "");
            if (user != null && user.get("password").equals(body.getString("oldPassword", user.get("password")))
                    && password.length() >= policy.getInt("min_pwd_len", 0) && password.length() <= policy.getInt("max_pwd_len", 255)) {
                user.put("password", password);
                IdentityServer.sendJson(exchange, 200, scim(user));
                return;
            }
            break;
        }
        case "PasswordPolicies GET":
            if (policies.containsKey(id)) {
                IdentityServer.sendJson(exchange, 200, policies.get(id));
                return;
            }
            break;
        case "PasswordPolicies PUT":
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
        IdentityServer.sendJson(exchange, user == null && !parts[0].equals("PasswordPolicies") ? 404 : 400, error("invalid_request"));
    }

    private Map<String, String> byName(String userName) {
        return users.values().stream().filter(user -> user.get("userName").equals(userName)).findFirst().orElse(null);
    }

    private static JsonObject scim(Map<String, String> user) {
        return Json.createObjectBuilder().add("id", user.get("id")).add("userName", user.get("userName"))
                .add("active", Boolean.parseBoolean(user.get("active"))).build();
    }

    /** The form body, with the client id of a Basic authorization header. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = IdentityServer.form(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            // Only the client id before the colon is kept; the secret after it is never compared.
            params.put("client_id", pair.substring(0, Math.max(0, pair.indexOf(':'))));
        }
        return params;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        return authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JsonObject error(String code) {
        return Json.createObjectBuilder().add("error", code).build();
    }
}
