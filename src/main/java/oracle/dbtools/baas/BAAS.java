package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Backend-as-a-service basics shared by the BAAS servlets: reading requests and their BAAS tokens,
 * writing JSON replies, and the projects that the schema holds in its BAAS tables.
 */
public final class BAAS {

    private BAAS() {
    }

    /**
     * A check that a request must pass before a {@link BAASOperationServlet} serves it.
     */
    public interface Verifier {
        boolean verify(HttpServletRequest request, Project project) throws SQLException;
    }

    /**
     * Reading request bodies and BAAS tokens.
     */
    public static final class Request {

        private Request() {
        }

        /**
         * The body as a JSON object; an empty object when it is empty or not a JSON object.
         */
        public static JsonObject readBody(InputStream in) {
            try (JsonReader reader = Json.createReader(in)) {
                return reader.readObject();
            } catch (JsonException e) {
                return JsonValue.EMPTY_JSON_OBJECT;
            }
        }

        /**
         * True when the body holds every one of the keys, whatever their values.
         */
        public static boolean checkBody(JsonObject body, String[] keys) {
            return body != null && Arrays.stream(keys).allMatch(body::containsKey);
        }

        /**
         * The bearer token of the request as the JSON document {"auth": {...}}, or null when the
         * request has no token, or one that is unknown, expired or not granted the scope.
         */
        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest req, String scope)
                throws SQLException {
            String authorization = req.getHeader("Authorization");
            if (authorization == null || !authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
                return null;
            }
            JsonObject auth = auth(conn, authorization.substring(BEARER.length()).trim(), scope);
            if (auth == null) {
                log.fine("BAAS token refused for scope " + scope);
                return null;
            }
            String doc = Json.createObjectBuilder().add("auth", auth).build().toString();
            return new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The auth object of a token that is known, unexpired and granted the scope, else null.
         */
        static JsonObject auth(Connection conn, String token, String scope) throws SQLException {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select t.project_id, t.sub, t.user_id, t.scope, t.expires_at from baas_metadata.baas_tokens t join baas_metadata.user_baas_projects p on p.id = t.project_id where t.token = ?")) {
                stmt.setString(1, token);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next() || rs.getTimestamp(5).getTime() <= System.currentTimeMillis()
                            || !Arrays.asList(rs.getString(4).split(" ")).contains(scope)) {
                        return null;
                    }
                    return Json.createObjectBuilder()
                            .add("project_id", rs.getString(1))
                            .add("sub", rs.getString(2))
                            .add("user_id", rs.getString(3) == null ? "" : rs.getString(3))
                            .add("scope", rs.getString(4))
                            .build();
                }
            }
        }

        private static final String BEARER = "Bearer ";
    }

    /**
     * Writing JSON replies.
     */
    public static final class Response {

        private Response() {
        }

        public static void onError(HttpServletResponse res, int status, String message) throws IOException {
            send(res, status, Json.createObjectBuilder().add("error", String.valueOf(message)).build().toString());
        }

        public static void onSuccess(HttpServletResponse res, JsonObject body) throws IOException {
            send(res, HttpServletResponse.SC_OK, String.valueOf(body));
        }

        public static void sendResponse(HttpServletResponse res, PLSQLResponse response) throws IOException {
            send(res, response.getStatus(), String.valueOf(response.getBody()));
        }

        private static void send(HttpServletResponse res, int status, String body) throws IOException {
            res.setStatus(status);
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            res.getWriter().write(body);
            res.getWriter().flush();
        }
    }

    /**
     * A project of the schema (table baas_projects), with the project role of the caller and the
     * identity domain its end users sign in to.
     */
    public static final class Project {

        private final Connection conn;
        private final String id;
        private final String role;
        private final boolean appCheck;
        private final String idcsUrl;
        private final String idcsClientId;
        private final String idcsClientSecret;

        private Project(Connection conn, ResultSet rs, String role) throws SQLException {
            this.conn = conn;
            this.id = rs.getString(1);
            this.appCheck = rs.getInt(2) != 0;
            this.idcsUrl = rs.getString(3);
            this.idcsClientId = rs.getString(4);
            this.idcsClientSecret = rs.getString(5);
            this.role = role;
        }

        /**
         * The project, or null when the schema has none of this id. The caller's role comes from
         * the subject of its BAAS token for the panel scope.
         */
        static Project load(Connection conn, Log log, HttpServletRequest req, String id) throws SQLException {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select id, app_check, idcs_url, idcs_client_id, idcs_client_secret from baas_metadata.user_baas_projects where id = ?")) {
                stmt.setString(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? new Project(conn, rs, role(conn, log, req, id)) : null;
                }
            }
        }

        private static String role(Connection conn, Log log, HttpServletRequest req, String id) throws SQLException {
            InputStream auth = Request.getAuthIfValid(conn, log, req, PANEL_SCOPE);
            if (auth == null) {
                return null;
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select role from baas_metadata.user_baas_project_roles where project_id = ? and principal = ?")) {
                stmt.setString(1, id);
                stmt.setString(2, Request.readBody(auth).getJsonObject("auth").getString("sub"));
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }

        /**
         * Stores a new BAAS token of this project for the subject and answers the token reply.
         */
        public PLSQLResponse issueToken(String sub, String userId, String refreshToken) throws SQLException {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into baas_metadata.baas_tokens (token, project_id, sub, user_id, scope, expires_at) values (?, ?, ?, ?, ?, ?)")) {
                stmt.setString(1, token);
                stmt.setString(2, id);
                stmt.setString(3, sub);
                stmt.setString(4, userId);
                stmt.setString(5, USER_SCOPES);
                stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis() + TOKEN_SECONDS * 1000L));
                stmt.executeUpdate();
            }
            return new PLSQLResponse(HttpServletResponse.SC_OK, Json.createObjectBuilder()
                    .add("access_token", token)
                    .add("token_type", "Bearer")
                    .add("expires_in", TOKEN_SECONDS)
                    .add("refresh_token", refreshToken)
                    .add("user_id", userId)
                    .build());
        }

        public Connection connection() {
            return conn;
        }

        public String id() {
            return id;
        }

        public String role() {
            return role;
        }

        public boolean appCheck() {
            return appCheck;
        }

        public String idcsUrl() {
            return idcsUrl;
        }

        public String idcsClientId() {
            return idcsClientId;
        }

        public String idcsClientSecret() {
            return idcsClientSecret;
        }

        private static final SecureRandom RANDOM = new SecureRandom();
        private static final int TOKEN_SECONDS = 3600;
    }

    /**
     * Scope of the BAAS tokens that the console panel accepts.
     */
    public static final String PANEL_SCOPE = "baas-panel";

    /**
     * Scopes of the BAAS tokens issued to the end users of a project.
     */
    public static final String USER_SCOPES = "baas-services baas-snapshot";
}
