package oracle.dbtools.ords.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.standalone.StandaloneLauncher;
import oracle.dbtools.stubs.identity.IdentityServer;

/**
 * J11-J13: {@code POST /mcp} through the launcher on the sample pool, with bearer tokens of the
 * identity stand-in; and the same tokens on a schema's protected resources (J3, J9).
 */
class McpEndpointTest {

    private static final String MCP_SCOPE = McpSettings.MCP_SERVER_ACCESS_SCOPE;
    private static final String POOL_SCOPE = "sample.mcp";

    @TempDir
    static Path config;
    static IdentityServer identity;
    static StandaloneLauncher launcher;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        identity = IdentityServer.start(0, "mcp-clients");
        Files.writeString(config.resolve("settings.properties"), String.join("\n",
                "feature.mcp=true",
                "mcp.security.jwt.profile.issuer=" + identity.issuer(),
                "mcp.security.jwt.profile.audience=mcp-clients",
                "mcp.security.jwt.profile.jwk.url=" + identity.jwkUrl(),
                "database.api.enabled=true", "security.jwks.allowed.urls=" + identity.issuer() + "/", ""));
        Files.createDirectories(config.resolve("pools"));
        String pool = Files.readString(Path.of("stubs/config/pools/default.properties"))
                .replace("mem:sample", "mem:mcp_endpoint_test");
        Files.writeString(config.resolve("pools/default.properties"), pool);
        // The OPS schema's JWT profile trusts this identity stand-in.
        try (Connection database = DriverManager.getConnection(pool.replaceAll("(?s).*db\\.url=([^\n]*).*", "$1"),
                "ORDS_PUBLIC_USER", "sample"); PreparedStatement profile = database.prepareStatement(
                "UPDATE ORDS_METADATA.ORDS_JWT_PROFILES SET ISSUER = ?, AUTHORIZATION_SERVER_URL = ?, JWK_URL = ?"
                + " WHERE SCHEMA_NAME = 'OPS'")) {
            profile.setString(1, identity.issuer());
            profile.setString(2, identity.issuer());
            profile.setString(3, identity.jwkUrl());
            profile.executeUpdate();
        }
        launcher = StandaloneLauncher.start(config, 0);
    }

    @AfterAll
    static void stop() {
        launcher.close();
        identity.close();
    }

    @Test
    void initializeAndListTools() throws Exception {
        String token = token(MCP_SCOPE);
        HttpResponse<String> initialize = post(token, rpc(1, "initialize",
                "{\"protocolVersion\":\"2025-06-18\",\"clientInfo\":{\"name\":\"junit\"}}"));
        assertEquals(200, initialize.statusCode());
        JsonObject result = json(initialize).getJsonObject("result");
        assertEquals("2025-06-18", result.getString("protocolVersion"));
        assertTrue(result.getJsonObject("capabilities").containsKey("tools"));
        assertEquals(202, post(token, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());

        // An unsupported version gets the latest one; a clientInfo that is not an object is ignored.
        result = json(post(token, rpc(2, "initialize", "{\"protocolVersion\":\"1.0\",\"clientInfo\":\"junit\"}")))
                .getJsonObject("result");
        assertEquals(McpSettings.LATEST_PROTOCOL_VERSION, result.getString("protocolVersion"));

        JsonObject tools = json(post(token, rpc(3, "tools/list", "{}"))).getJsonObject("result");
        JsonObject sqlRun = tools.getJsonArray("tools").getJsonObject(0);
        assertEquals("sql_run", sqlRun.getString("name"));
        assertEquals(List.of("database", "sql"), sqlRun.getJsonObject("inputSchema").getJsonArray("required")
                .getValuesAs(jakarta.json.JsonString::getString));
    }

    @Test
    void protocolErrors() throws Exception {
        String token = token(MCP_SCOPE);
        HttpResponse<String> get = send(request(token).GET().build());
        assertEquals(405, get.statusCode());
        assertEquals("POST", get.headers().firstValue("Allow").orElse(null));
        assertEquals(406, send(request(token).setHeader("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(rpc(1, "tools/list", "{}"))).build()).statusCode());
        assertEquals(403, send(request(token).header("Origin", "http://evil.example")
                .POST(HttpRequest.BodyPublishers.ofString(rpc(1, "tools/list", "{}"))).build()).statusCode());

        JsonObject error = json(post(token, "{not json")).getJsonObject("error");
        assertEquals(-32700, error.getInt("code"));
        assertFalse(error.getJsonObject("data").getString("ecid").isBlank());
        assertEquals(-32600, json(post(token, "[" + rpc(1, "tools/list", "{}") + "]")).getJsonObject("error").getInt("code"));
        assertEquals(-32600, json(post(token, "{\"jsonrpc\":\"1.0\",\"id\":1,\"method\":\"tools/list\"}"))
                .getJsonObject("error").getInt("code"));
        assertEquals(-32601, json(post(token, rpc(4, "resources/list", "{}"))).getJsonObject("error").getInt("code"));
        assertEquals(-32602, json(post(token, rpc(5, "initialize", "{}"))).getJsonObject("error").getInt("code"));
        assertEquals(-32602, json(post(token, rpc(6, "tools/call", "{\"name\":\"sql_run\",\"arguments\":{\"sql\":\"x\"}}")))
                .getJsonObject("error").getInt("code"));
        HttpResponse<String> badVersion = send(request(token).header("MCP-Protocol-Version", "1999-01-01")
                .POST(HttpRequest.BodyPublishers.ofString(rpc(7, "tools/list", "{}"))).build());
        assertEquals(400, badVersion.statusCode());
    }

    @Test
    void bearerTokenCheck() throws Exception {
        String body = rpc(1, "tools/list", "{}");
        HttpResponse<String> none = send(request(null).POST(HttpRequest.BodyPublishers.ofString(body)).build());
        assertEquals(401, none.statusCode());
        String challenge = none.headers().firstValue("WWW-Authenticate").orElse("");
        assertTrue(challenge.startsWith("Bearer error=\"invalid_request\""), challenge);
        assertTrue(challenge.contains("resource_metadata=\"http://127.0.0.1:" + launcher.port()
                + "/.well-known/oauth-protected-resource/mcp\""), challenge);

        HttpResponse<String> noScope = post(token(POOL_SCOPE), body);
        assertEquals(403, noScope.statusCode());
        assertTrue(noScope.headers().firstValue("WWW-Authenticate").orElse("").contains("insufficient_scope"));

        String valid = token(MCP_SCOPE);
        String tampered = valid.substring(0, valid.lastIndexOf('.') + 1) + "AAAA" + valid.substring(valid.lastIndexOf('.') + 5);
        List<String> refused = List.of(tampered, "not-a-jwt",
                identity.issue().subject("alice").scope(MCP_SCOPE).audience("other").sign(),
                identity.issue().subject("alice").scope(MCP_SCOPE).issuer("http://127.0.0.1:1").sign(),
                identity.issue().subject("alice").scope(MCP_SCOPE).issuedAt(Instant.now().minusSeconds(7200)).sign(),
                identity.issue().scope(MCP_SCOPE).sign());
        for (String token : refused) {
            HttpResponse<String> response = post(token, body);
            assertEquals(401, response.statusCode(), token);
            assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").contains("invalid_token"));
        }
    }

    /** J3, J9: a bearer token checked against the OPS schema's JWT profile opens its protected database API. */
    @Test
    void schemaBearerToken() throws Exception {
        List<String> accepted = List.of(identity.issue().subject("carol").audience("ops-api").scope("ops.database.api").sign(),
                identity.issue().subject("carol").audience("ops-api").roles(List.of("SQL Administrator")).sign());
        for (String token : accepted) {
            assertEquals(200, send(opsJobs(token)).statusCode());
        }
        HttpResponse<String> otherAudience = send(opsJobs(identity.issue().subject("carol").scope("ops.database.api").sign()));
        assertEquals(401, otherAudience.statusCode());
        assertTrue(otherAudience.headers().firstValue("WWW-Authenticate").orElse("").contains("invalid_token"));
    }

    @Test
    void sqlRunQuery() throws Exception {
        JsonObject result = sqlRun(token(MCP_SCOPE + " " + POOL_SCOPE), "default",
                "select PARSING_SCHEMA, PATTERN from ORDS_METADATA.ORDS_SCHEMAS where PATTERN = 'hr'");
        assertFalse(result.getBoolean("isError"), result.toString());
        assertEquals("\"PARSING_SCHEMA\",\"PATTERN\"\n\"HR\",\"hr\"\n", text(result));

        // The call is audited, with the caller bound as :CURRENT_USER.
        result = sqlRun(token(MCP_SCOPE + " " + POOL_SCOPE), "default",
                "select TOOL_NAME, CLIENT_MODEL from DBTOOLS$MCP_LOG where OAUTH_SUB = :CURRENT_USER and MESSAGE like '%ORDS' || '_SCHEMAS%'");
        assertEquals("\"TOOL_NAME\",\"CLIENT_MODEL\"\n\"sql_run\",\"junit\"\n", text(result));
    }

    @Test
    void sqlRunRefusals() throws Exception {
        String token = token(MCP_SCOPE + " " + POOL_SCOPE);
        JsonObject blank = sqlRun(token, " ", "select 1 from dual");
        assertTrue(blank.getBoolean("isError"));
        assertEquals("Tool sql_run requires the argument database", text(blank));

        JsonObject unknown = sqlRun(token, "nosuchpool", "select 1 from dual");
        assertTrue(unknown.getBoolean("isError"));
        assertTrue(text(unknown).contains("nosuchpool"));

        JsonObject logChange = sqlRun(token, "default", "delete from DBTOOLS$MCP_LOG");
        assertTrue(logChange.getBoolean("isError"));
        assertEquals("Only queries are allowed on DBTOOLS$MCP_LOG", text(logChange));
        // A query ahead of the change does not make the script a query.
        assertEquals("Only queries are allowed on DBTOOLS$MCP_LOG",
                text(sqlRun(token, "default", "select 1 from dual;\ndelete from DBTOOLS$MCP_LOG")));

        JsonObject failing = sqlRun(token, "default", "select * from NO_SUCH_TABLE");
        assertTrue(failing.getBoolean("isError"));
        assertTrue(text(failing).contains("NO_SUCH_TABLE"), text(failing));

        // Without the pool's scope the caller may not use the pool at all.
        assertEquals(403, post(token(MCP_SCOPE), call("default", "select 1 from dual")).statusCode());
    }

    /** With a role claim name set, pools are authorized by the role their mcp.role names. */
    @Test
    void roleBasedAccess(@TempDir Path roleConfig) throws Exception {
        Files.writeString(roleConfig.resolve("settings.properties"), Files.readString(config.resolve("settings.properties"))
                + "mcp.security.jwt.profile.role.claim.name=roles\n");
        Files.createDirectories(roleConfig.resolve("pools"));
        Files.writeString(roleConfig.resolve("pools/default.properties"),
                Files.readString(config.resolve("pools/default.properties")) + "mcp.role=sql_developer\n");
        StandaloneLauncher roleLauncher = StandaloneLauncher.start(roleConfig, 0);
        try {
            String developer = identity.issue().subject("bob").scope(MCP_SCOPE).roles(List.of("sql_developer")).sign();
            HttpResponse<String> allowed = send(request(roleLauncher, developer)
                    .POST(HttpRequest.BodyPublishers.ofString(call("default", "select :CURRENT_USER from dual"))).build());
            assertEquals(200, allowed.statusCode());
            assertTrue(text(json(allowed).getJsonObject("result")).endsWith("\"bob\"\n"), allowed.body());

            String other = identity.issue().subject("bob").scope(MCP_SCOPE + " " + POOL_SCOPE).roles(List.of("analyst")).sign();
            assertEquals(403, send(request(roleLauncher, other).POST(HttpRequest.BodyPublishers.ofString(call("default", "select 1 from dual"))).build()).statusCode());
        } finally {
            roleLauncher.close();
        }
    }

    /** Without the global JWT profile settings the endpoint is unavailable. */
    @Test
    void unavailableWithoutJwtProfile(@TempDir Path bare) throws Exception {
        Files.writeString(bare.resolve("settings.properties"), "feature.mcp=true\n");
        StandaloneLauncher bareLauncher = StandaloneLauncher.start(bare, 0);
        try {
            assertEquals(503, send(request(bareLauncher, token(MCP_SCOPE))
                    .POST(HttpRequest.BodyPublishers.ofString(rpc(1, "tools/list", "{}"))).build()).statusCode());
        } finally {
            bareLauncher.close();
        }
    }

    private static JsonObject sqlRun(String token, String database, String sql) throws Exception {
        HttpResponse<String> response = post(token, call(database, sql));
        assertEquals(200, response.statusCode(), response.body());
        return json(response).getJsonObject("result");
    }

    private static String call(String database, String sql) {
        return rpc(9, "tools/call", Json.createObjectBuilder().add("name", "sql_run").add("arguments",
                Json.createObjectBuilder().add("database", database).add("sql", sql).add("model", "junit")).build().toString());
    }

    private static String text(JsonObject result) {
        return result.getJsonArray("content").getJsonObject(0).getString("text");
    }

    private static String token(String scope) {
        return identity.issue().subject("alice").scope(scope).lifetime(Duration.ofMinutes(5)).sign();
    }

    private static String rpc(int id, String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    private static HttpRequest.Builder request(String token) {
        return request(launcher, token);
    }

    private static HttpRequest.Builder request(StandaloneLauncher server, String token) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/mcp"))
                .header("Content-Type", "application/json").header("Accept", McpSettings.SUPPORTED_ACCEPT_HEADER);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return request;
    }

    private static HttpRequest opsJobs(String token) {
        return HttpRequest.newBuilder(URI.create(launcher.baseUrl() + "/ops/database/datapump/jobs/"))
                .header("Authorization", "Bearer " + token).build();
    }

    private static HttpResponse<String> post(String token, String body) throws Exception {
        return send(request(token).POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private static HttpResponse<String> send(HttpRequest request) throws Exception {
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }
}
