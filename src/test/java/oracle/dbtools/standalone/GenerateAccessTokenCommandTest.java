/*
 * Calls StandaloneLauncher.generateAccessToken directly, without a server, on a temporary
 * configuration folder for each test. Before each run, settings() rewrites the global settings and
 * the default pool. run() passes fixed arguments in which only the database user changes, and it
 * captures standard output and standard error in byte buffers. Success means exit code 0 and one
 * JSON line on standard output; a refusal means exit code 1, a single message on standard error
 * and nothing on standard output. The pool's database URL includes the folder name and loads
 * token-users.sql.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * J18: the launcher's generate-access-token command against the database stand-in, whose sample
 * script enables HR; token-users.sql adds SCOTT, not enabled.
 */
class GenerateAccessTokenCommandTest {

    @TempDir
    Path config;
    /**
     * Shared by all runs within one test, so they must be reset before a later run is checked on
     * its own.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Test
    void printsTokenLine() throws Exception {
        settings("security.generate.token.enabled=true\ndb.serviceNameSuffix=.example.com\n");
        assertEquals(0, run("HR"), err.toString());
        String output = out.toString(StandardCharsets.UTF_8);
        // The output ends with "}\n" and its only newline is the last character, so exactly one
        // line is printed.
        assertTrue(output.endsWith("}\n") && output.indexOf('\n') == output.length() - 1, output);
        JsonNode line = new ObjectMapper().readTree(output);
        assertEquals("bearer", line.get("token_type").asText());
        assertEquals(3600, line.get("expires_in").asLong());
        assertEquals("http://127.0.0.1:8080/ords/pdb1/hr/sign-in/token", line.get("login_url").asText());

        // The dot is escaped because split takes a regex. The token has two parts, and the first
        // part is base64url-encoded JSON claims.
        String[] token = line.get("access_token").asText().split("\\.");
        assertEquals(2, token.length);
        JsonNode claims = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(token[0]));
        assertEquals("HR", claims.get("sub").asText());
        // The service is the PDB name plus db.serviceNameSuffix: "pdb1" + ".example.com".
        assertEquals("pdb1.example.com", claims.get("service").asText());
        assertEquals("/sql-developer", claims.get("redirect_path").asText());
        // The lifetime is exp minus iat, which equals expires_in above.
        assertEquals(3600, claims.get("exp").asLong() - claims.get("iat").asLong());

        out.reset();
        // Lowercase "hr" is accepted and yields the same login URL.
        assertEquals(0, run("hr"), err.toString());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("\"login_url\":\"http://127.0.0.1:8080/ords/pdb1/hr/sign-in/token\""));
    }

    @Test
    void refusals() throws Exception {
        // the feature is off by default, and needs the service name suffix when on
        settings("db.serviceNameSuffix=.example.com\n");
        assertRefused("HR", "The generate-access-token feature is not enabled");
        // The flag is on but there is no suffix, and the message is the same.
        settings("security.generate.token.enabled=true\n");
        assertRefused("HR", "The generate-access-token feature is not enabled");

        settings("security.generate.token.enabled=true\ndb.serviceNameSuffix=.example.com\n");
        assertRefused("SCOTT", "The specified database user is not ORDS enabled");
        // An existing user that is not enabled and an unknown user get the same message.
        assertRefused("NOBODY", "The specified database user is not ORDS enabled");
        assertRefused("SYS", "The specified database user is prohibited from being ORDS enabled");
    }

    /**
     * Clears both buffers, then expects exit code 1, exactly this message on standard error after
     * trimming, and nothing on standard output.
     */
    private void assertRefused(String user, String message) throws Exception {
        out.reset();
        err.reset();
        assertEquals(1, run(user));
        assertEquals(message, err.toString(StandardCharsets.UTF_8).trim());
        assertEquals("", out.toString(StandardCharsets.UTF_8));
    }

    private void settings(String settings) throws Exception {
        Files.writeString(config.resolve("settings.properties"), settings);
        // Creates pools/ if needed and replaces the default pool each call. The URL ends in the
        // temp folder's name, so repeated calls within one test name the same database.
        Files.writeString(Files.createDirectories(config.resolve("pools")).resolve("default.properties"),
                "db.url=jdbc:standin:mem:token-" + config.getFileName()
                        + ";INIT=RUNSCRIPT FROM 'classpath:/oracle/dbtools/standalone/token-users.sql'\n"
                        + "db.username=ORDS_PUBLIC_USER\ndb.password=sample\n");
    }

    private int run(String user) throws Exception {
        // A mutable copy of the fixed arguments is passed; only --database-user changes between
        // runs.
        List<String> arguments = new ArrayList<>(List.of("--pool", "default", "--pdb-name", "pdb1", "--database-user", user,
                "--base-url", "http://127.0.0.1:8080/ords/", "--redirect-path", "/sql-developer"));
        // Both streams auto-flush and use UTF-8, matching the charset used to decode the buffers.
        return StandaloneLauncher.generateAccessToken(config, arguments, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }
}
