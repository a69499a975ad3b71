package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServlet;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.stubs.database.SampleDatabase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J4, J5, J6 over HTTP through the launcher: the protected-resource documents of schema resources
 * and of MCP, and the authorization-server documents of schemas. Pool {@code default} holds HR
 * (JWT profile in its database) and SCOTT (none); pool {@code sales} holds HR with a JWT profile
 * in its pool settings and implicit grants on. A privilege mapping of each schema protects
 * {@code /wk/*}.
 */
class WellKnownDocumentsTest {
    @TempDir
    static Path folder;
    static StandaloneLauncher launcher;
    static String root;
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final String PROTECT_WK = "INSERT INTO ORDS_METADATA.ORDS_PRIVILEGE_MAPPINGS VALUES ('HR', 't.wk', '/wk/*')";

    @BeforeAll
    static void start() throws Exception {
        // These global settings supply the MCP profile and the JWKS allow-list used by the MCP and
        // HR documents.
        SampleDatabase sample = new SampleDatabase(folder, "security.jwks.allowed.urls=http://127.0.0.1:8181/\n"
                + "feature.mcp=true\nmcp.security.jwt.profile.issuer=i\nmcp.security.jwt.profile.audience=a\n"
                + "mcp.security.jwt.profile.jwk.url=http://127.0.0.1:8181/keys\n"
                + "mcp.security.jwt.profile.authorization.server.url=http://127.0.0.1:8181\n");
        // pool() creates the database with HR and returns its URL; sql() then runs these
        // statements in it as ORDS_PUBLIC_USER.
        SampleDatabase.sql(sample.pool("default", ""), "CREATE USER SCOTT PASSWORD 'x'",
                "CREATE SCHEMA SCOTT AUTHORIZATION SCOTT",
                "INSERT INTO ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) VALUES ('SCOTT', 'scott')", PROTECT_WK,
                "INSERT INTO ORDS_METADATA.ORDS_PRIVILEGE_MAPPINGS VALUES ('SCOTT', 't.wk', '/wk/*')");
        SampleDatabase.sql(sample.pool("sales", "security.oauth.implicitGrantEnabled=true\nsecurity.jwt.profile.issuer=pi\n"
                + "security.jwt.profile.audience=pa\nsecurity.jwt.profile.jwk.url=https://keys.example/jwks\n"
                + "security.jwt.profile.authorization.server.url=https://as.example\n"), PROTECT_WK);
        launcher = StandaloneLauncher.start(folder, 0);
        // Document URLs are expected to start with this loopback address and the launcher's port.
        root = "http://127.0.0.1:" + launcher.port();
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    @Test
    void protectedResourceNamesTheSchemaAndItsDatabaseProfileServer() throws Exception {
        JsonObject document = json(get("/.well-known/oauth-protected-resource/ords/hr/wk/7?x=1"));
        // The resource is root plus everything after the well-known prefix, query included: root +
        // "/ords/hr/wk/7?x=1".
        assertEquals(root + "/ords/hr/wk/7?x=1", document.getString("resource"));
        assertEquals(List.of("header"), strings(document, "bearer_methods_supported"));
        // The schema's own server comes first, then the server from HR's profile in the database.
        assertEquals(List.of(root + "/ords/hr", "http://127.0.0.1:8181"), strings(document, "authorization_servers"));
    }

    @Test
    void poolProfileWinsAndSchemaWithoutProfileHasOnlyItsOwnServer() throws Exception {
        assertEquals(List.of(root + "/ords/sales/hr", "https://as.example"),
                strings(json(get("/.well-known/oauth-protected-resource/ords/sales/hr/wk/1")), "authorization_servers"));
        // SCOTT has no JWT profile, so only its own server is listed.
        assertEquals(List.of(root + "/ords/scott"),
                strings(json(get("/.well-known/oauth-protected-resource/ords/scott/wk/1")), "authorization_servers"));
    }

    @Test
    void noProtectedResourceDocumentWhereTheCodeSaysNot() throws Exception {
        // The cases are an unprotected /pub path, an unknown schema, a path with no mapping, a dot
        // segment, a path outside ords, and an empty path.
        for (String path : List.of("ords/hr/pub/1", "ords/nobody/wk/1", "ords/hr/nothing", "ords/hr/../hr/wk/1",
                "elsewhere/hr/wk/1", "")) {
            assertEquals(404, get("/.well-known/oauth-protected-resource/" + path).statusCode(), path);
        }
        // A POST to a path whose GET returns a document is refused as well.
        HttpResponse<String> post = CLIENT.send(HttpRequest.newBuilder(URI.create(root
                + "/.well-known/oauth-protected-resource/ords/hr/wk/1")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(404, post.statusCode());
    }

    @Test
    void mcpDocumentComesFromTheMcpSettings() throws Exception {
        JsonObject document = json(get("/.well-known/oauth-protected-resource/mcp"));
        assertEquals(root + "/mcp", document.getString("resource"));
        assertEquals(List.of("urn:oracle:dbtools:ords:mcpserver:all"), strings(document, "scopes_supported"));
        assertEquals(List.of("http://127.0.0.1:8181"), strings(document, "authorization_servers"));
    }

    @Test
    void authorizationServerOfASchema() throws Exception {
        JsonObject document = json(get("/.well-known/oauth-authorization-server/ords/hr"));
        assertEquals(root + "/ords/hr", document.getString("issuer"));
        assertEquals(root + "/ords/hr/oauth/token", document.getString("token_endpoint"));
        // Without implicit grants, only the code response type is listed.
        assertEquals(List.of("code"), strings(document, "response_types_supported"));
        assertFalse(strings(document, "grant_types_supported").contains("implicit"));
        JsonObject implicit = json(get("/.well-known/oauth-authorization-server/ords/sales/hr"));
        assertEquals(List.of("code", "token"), strings(implicit, "response_types_supported"));
        assertTrue(strings(implicit, "grant_types_supported").contains("implicit"));
        // A trailing slash, bare ords, an unknown schema and a path below the schema all return
        // 404.
        for (String path : List.of("ords/hr/", "ords", "ords/nobody", "ords/hr/wk")) {
            assertEquals(404, get("/.well-known/oauth-authorization-server/" + path).statusCode(), path);
        }
    }

    @Test
    void headHasTheLengthButNoBody() throws Exception {
        String path = "/.well-known/oauth-authorization-server/ords/hr";
        HttpResponse<String> head = CLIENT.send(HttpRequest.newBuilder(URI.create(root + path))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, head.statusCode());
        // String length counts UTF-16 units, which equals the Content-Length byte count only while
        // the document is ASCII.
        assertEquals(String.valueOf(get(path).body().length()), head.headers().firstValue("Content-Length").orElse(""));
        assertEquals("", head.body());
    }

    private static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(root + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        // The URI is the failure message, so a 404 names the path. The content type must be
        // exactly application/json, with no charset parameter.
        assertEquals(200, response.statusCode(), response.uri().toString());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    private static List<String> strings(JsonObject document, String name) {
        // Each array entry is cast to JsonString, so a non-string entry fails with a
        // ClassCastException.
        return document.getJsonArray(name).getValuesAs(value -> ((jakarta.json.JsonString) value).getString());
    }

    /** Joins the test's servlets and protection to the program. */
    public static class TestModule implements DependencyInjectionModule {
        @Override
        public TypeReflections types() {
            // Registers both servlets, so /wk/:id and /pub/:id exist under each schema.
            return DependencyInjectionModule.types(Protected.class, Public.class);
        }
    }

    @Provides
    @Dispatches(@PathTemplate("/wk/:id"))
    static class Protected extends HttpServlet {
        private static final long serialVersionUID = 1L;
    }

    @Provides
    @Dispatches(@PathTemplate("/pub/:id"))
    static class Public extends HttpServlet {
        private static final long serialVersionUID = 1L;
    }
}
