/*
 * Starts the launcher once for all tests. It uses a config folder written at run time, an identity
 * server for the tests and an in-memory database seeded by a SQL script and extra rows. The tests
 * then drive the services over HTTP and the realtime path over websocket. The tests share this
 * state, so a test that changes a user's status or password either restores it or uses a user that
 * no other test needs. Every request goes through send, which builds the path under the hr alias
 * and adds the api key and bearer token headers.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.standalone.StandaloneLauncher;
import oracle.dbtools.stubs.identity.IdcsDomain;
import oracle.dbtools.stubs.identity.IdentityServer;

/**
 * J19 to J22 (identity services and console) and J25, J26 (realtime) over HTTP and websocket
 * through the launcher, with the database and identity stand-ins. Schema HR (alias hr) holds
 * project p1, whose end users sign in to the stand-in's IDCS domain; dev (DEVELOPER) and viewer
 * (VIEWER) hold panel tokens.
 */
class BAASServicesTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static IdentityServer idp;
    private static StandaloneLauncher launcher;
    private static String base;

    @BeforeAll
    static void start(@TempDir Path config) throws Exception {
        idp = IdentityServer.start(0, null);
        IdcsDomain domain = IdcsDomain.of(idp);
        // These are the end users that signIn authenticates with their passwords.
        domain.addUser("ann", "Secret#1", "ann@example.com");
        domain.addUser("bob", "Secret#2", "bob@example.com");
        String url = "jdbc:standin:mem:baas-services";
        Files.createDirectories(config.resolve("pools"));
        // The key set here must equal the one CryptoAgent is given below, so the server can read
        // back the secret that the secrets row holds.
        Files.writeString(config.resolve("settings.properties"), "feature.fusabase=true\nbaas.secrets.key=test-key\n");
        Files.writeString(config.resolve("pools/default.properties"), "db.url=" + url
                + ";INIT=RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/sample.sql'\n"
                + "db.username=ORDS_PUBLIC_USER\ndb.password=sample\ndb.adminUser=ADMIN\ndb.adminUser.password=admin\n");
        // Uses the same URL and init script as the pool file, so the seed rows below go into the
        // database that the launcher's pool opens.
        try (Connection conn = DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/sample.sql'",
                "ORDS_PUBLIC_USER", "sample"); Statement stmt = conn.createStatement()) {
            String idcs = new CryptoAgent("test-key").encrypt("{\"url\":\"" + domain.url() + "\",\"ci\":\"admin\",\"cs\":\"s\"}");
            // Project p1 of schema HR points at the identity domain; key-1 is its only api key, so
            // key-2 later gets 401.
            stmt.execute("INSERT INTO BAAS_METADATA.BAAS_PROJECTS (SCHEMA_NAME, ID, IDCS_URL, IDCS_CLIENT_ID, IDCS_CLIENT_SECRET)"
                    + " VALUES ('HR', 'p1', '" + domain.url() + "', 'app1', 'app1-secret')");
            stmt.execute("INSERT INTO BAAS_METADATA.BAAS_API_KEYS VALUES ('HR', 'p1', 'key-1')");
            stmt.execute("MERGE INTO BAAS_METADATA.BAAS_SECRETS KEY (SCHEMA_NAME, NAME) VALUES ('HR', 'idcs', '" + idcs + "')");
            // dev and viewer hold the DEVELOPER and VIEWER roles; their panel tokens expire one
            // hour after seeding.
            stmt.execute("INSERT INTO BAAS_METADATA.BAAS_PROJECT_ROLES VALUES ('HR', 'p1', 'dev', 'DEVELOPER'), ('HR', 'p1', 'viewer', 'VIEWER')");
            stmt.execute("INSERT INTO BAAS_METADATA.BAAS_TOKENS VALUES ('dev-token', 'p1', 'dev', NULL, 'baas-panel', DATEADD('HOUR', 1, NOW())),"
                    + " ('viewer-token', 'p1', 'viewer', NULL, 'baas-panel', DATEADD('HOUR', 1, NOW()))");
            // The table the realtime test subscribes to; it starts empty, so the first pull
            // records an empty result.
            stmt.execute("CREATE TABLE HR.NOTES (ID NUMBER PRIMARY KEY, TITLE VARCHAR2(100))");
        }
        launcher = StandaloneLauncher.start(config, 0);
        // All request paths are relative to this base, for example
        // "baas-services/idm/idcs/p1/authenticate".
        base = launcher.baseUrl() + "/hr/_/";
    }

    @AfterAll
    static void stop() {
        launcher.close();
        idp.close();
    }

    @Test
    void authenticateWithPasswordAndRefreshToken() throws Exception {
        JsonObject tokens = signIn("ann", "Secret#1", 200);
        // A refresh_token grant, using the refresh token from the sign-in, must also answer 200.
        HttpResponse<String> refreshed = send("POST", "baas-services/idm/idcs/p1/authenticate", "key-1", null,
                "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + tokens.getString("refresh_token") + "\"}");
        assertEquals(200, refreshed.statusCode());
        signIn("ann", "wrong", 401);
        // A blank password is a bad request (400), not a failed sign-in (401); an array body is
        // also 400.
        signIn("ann", " ", 400);
        assertEquals(400, send("POST", "baas-services/idm/idcs/p1/authenticate", "key-1", null, "[1]").statusCode());
        // A wrong api key gives 401 even with valid credentials, and the unknown project p9 gives
        // 404.
        assertEquals(401, send("POST", "baas-services/idm/idcs/p1/authenticate", "key-2", null,
                "{\"username\":\"ann\",\"password\":\"Secret#1\"}").statusCode());
        assertEquals(404, send("POST", "baas-services/idm/idcs/p9/authenticate", "key-1", null, "{}").statusCode());
    }

    @Test
    void changePasswordOfTheTokensUser() throws Exception {
        String token = signIn("bob", "Secret#2", 200).getString("access_token");
        String path = "baas-services/idm/idcs/p1/changePassword";
        // A body that carries a user_id field is refused with 400.
        assertEquals(400, send("PUT", path, "key-1", token,
                "{\"oldPassword\":\"Secret#2\",\"password\":\"Secret#22\",\"user_id\":\"x\"}").statusCode());
        // A panel token is not an end-user token, so it gets 401.
        assertEquals(401, send("PUT", path, "key-1", "dev-token", "{\"oldPassword\":\"Secret#2\",\"password\":\"Secret#22\"}").statusCode());
        assertEquals(200, send("PUT", path, "key-1", token, "{\"oldPassword\":\"Secret#2\",\"password\":\"Secret#22\"}").statusCode());
        // No other test uses bob, so his changed password needs no restoring.
        signIn("bob", "Secret#22", 200);
    }

    @Test
    void userStatusNeedsTheDeveloperRole() throws Exception {
        signIn("ann", "Secret#1", 200);
        String path = "baas-panel/idcs/p1/user/status?username=ann";
        // Viewers get 403; for a developer, the string "false" or a body that is not JSON gives
        // 400.
        assertEquals(403, send("PUT", path, null, "viewer-token", "{\"active\":false}").statusCode());
        assertEquals(400, send("PUT", path, null, "dev-token", "{\"active\":\"false\"}").statusCode());
        assertEquals(400, send("PUT", path, null, "dev-token", "hello").statusCode());
        assertEquals(200, send("PUT", path, null, "dev-token", "{\"active\":false}").statusCode());
        // Deactivating ann makes her sign-in fail with 401; she is reactivated because other tests
        // sign in as her.
        signIn("ann", "Secret#1", 401);
        assertEquals(200, send("PUT", path, null, "dev-token", "{\"active\":true}").statusCode());
    }

    @Test
    void passwordPolicyReadAndSet() throws Exception {
        String path = "baas-panel/idcs/p1/pwdpolicy";
        String policy = "{\"min_pwd_len\":%d,\"max_pwd_len\":%d,\"upper_case\":1,\"lower_case\":1,\"num_char\":1,\"special_char\":\"#\"}";
        // Viewers may read the policy but not set it; a minimum length above the maximum (12 > 10)
        // and a missing body both give 400.
        assertEquals(403, send("POST", path, null, "viewer-token", policy.formatted(6, 20)).statusCode());
        assertEquals(400, send("POST", path, null, "dev-token", policy.formatted(12, 10)).statusCode());
        assertEquals(400, send("POST", path, null, "dev-token", null).statusCode());
        assertEquals(200, send("POST", path, null, "dev-token", policy.formatted(6, 20)).statusCode());
        HttpResponse<String> read = send("GET", path, null, "viewer-token", null);
        // Reads back the maximum set just before, 20.
        assertEquals(20, json(read.body()).getInt("max_pwd_len"));
        // Without any token the read gives 403, not 401.
        assertEquals(403, send("GET", path, null, null, null).statusCode());
    }

    @Test
    void realtimeCheckAnswersTheTokensAuth() throws Exception {
        String token = signIn("ann", "Secret#1", 200).getString("access_token");
        // The realtime check answers an end-user token with its claims, here sub = ann; a panel
        // token is refused with 401.
        HttpResponse<String> checked = send("GET", "baas-realtime/", null, token, null);
        assertEquals(200, checked.statusCode());
        assertEquals("ann", json(checked.body()).getString("sub"));
        assertEquals(401, send("GET", "baas-realtime/", null, "dev-token", null).statusCode());
    }

    @Test
    void websocketSubscriberGetsTheQuerysChanges() throws Exception {
        String token = signIn("ann", "Secret#1", 200).getString("access_token");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The token goes in the authToken query parameter of the ws URL; each text frame is queued
        // and one more is requested, so frames arrive one at a time.
        WebSocket socket = HTTP.newWebSocketBuilder().buildAsync(URI.create(launcher.baseUrl().replace("http:", "ws:")
                + "/baas-realtime/hr?authToken=" + token), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // Status 1 subscribes under a queryId, and the reply carries success 1.
        socket.sendText("{\"status\":1,\"queryId\":7,\"query\":\"select id, title from notes\"}", true).get();
        assertEquals(1, json(received.poll(10, TimeUnit.SECONDS)).getInt("success"));
        // the same query under a second id of the session, given up again: 7 keeps its changes
        socket.sendText("{\"status\":1,\"queryId\":8,\"query\":\"select id, title from notes\"}", true).get();
        assertEquals(1, json(received.poll(10, TimeUnit.SECONDS)).getInt("success"));
        socket.sendText("{\"status\":0,\"queryId\":8}", true).get();
        assertEquals("{\"success\": 1, \"queryId\": 8}", received.poll(10, TimeUnit.SECONDS));
        // Writes the row on a separate connection, so the server sees it only through its next
        // pull, about a second later.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:mem:baas-services", "ORDS_PUBLIC_USER", "sample");
                Statement stmt = conn.createStatement()) {
            stmt.execute("INSERT INTO HR.NOTES VALUES (1000, 'milk')");
        }
        // Only one change message comes, for id 7, because 8 was unsubscribed and both ids shared
        // one query registration.
        JsonObject change = json(received.poll(10, TimeUnit.SECONDS));
        assertEquals(7, change.getInt("queryId"));
        assertEquals("milk", change.getJsonArray("data").getJsonObject(0).getString("TITLE"));
        // ID is compared by its JSON text because it arrives as the number 1000, not as a string.
        assertEquals("1000", change.getJsonArray("data").getJsonObject(0).get("ID").toString());
        socket.sendText("{\"status\":0,\"queryId\":7}", true).get();
        assertEquals("{\"success\": 1, \"queryId\": 7}", received.poll(10, TimeUnit.SECONDS));
        // A subscription without a queryId is answered with an error.
        socket.sendText("{\"status\":1}", true).get();
        assertEquals("Missing QueryId", json(received.poll(10, TimeUnit.SECONDS)).getString("error"));
        // After the abort, a panel token cannot open the socket, so the connect future fails.
        socket.abort();
        assertThrows(ExecutionException.class, () -> HTTP.newWebSocketBuilder().buildAsync(URI.create(launcher.baseUrl()
                .replace("http:", "ws:") + "/baas-realtime/hr?authToken=dev-token"), new WebSocket.Listener() { }).get());
    }

    /**
     * Asserts the expected status, showing the body on failure, and parses the body as a JSON
     * object even for error answers.
     */
    private static JsonObject signIn(String user, String password, int status) throws Exception {
        HttpResponse<String> response = send("POST", "baas-services/idm/idcs/p1/authenticate", "key-1", null,
                "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
        assertEquals(status, response.statusCode(), response.body());
        return json(response.body());
    }

    private static HttpResponse<String> send(String method, String path, String apiKey, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            // the form type that curl -d gives a JSON body: the body still reaches the servlet whole
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (apiKey != null) {
            request.header("apikey", apiKey);
        }
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(String text) {
        // Fails with the text itself as the message when the body is missing or is not a JSON
        // object.
        assertTrue(text != null && text.startsWith("{"), text);
        return Json.createReader(new StringReader(text)).readObject();
    }
}
