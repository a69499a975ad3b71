/*
 * Starts a standalone server over a sample database with global JWT settings, two extra schemas
 * and extra profile rows. Each test loads the JWT profile for a request path. load runs a
 * synthetic request through the mapping filter and calls the loader from the request scope inside
 * the chain. It carries the result or the exception out through one-element arrays and rethrows
 * any exception afterwards, so a test can assert on either outcome.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.standalone.StandaloneLauncher;
import oracle.dbtools.stubs.database.SampleDatabase;
import oracle.dbtools.url.mapping.URLMappingFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9: the JWT profile of the schema of a request, loaded from its database.
 */
class JWTProfileLoaderTest {
    @TempDir
    static Path folder;
    static StandaloneLauncher launcher;

    @BeforeAll
    static void start() throws Exception {
        // Global settings are an allowed JWK URL prefix, a two-hour allowed age and default scopes
        // a and b; the HR test checks which of these schema data overrides.
        SampleDatabase sample = new SampleDatabase(folder,
                "security.jwks.allowed.urls=http://127.0.0.1:8181/\nsecurity.jwt.allowed.age=2h\n"
                        + "security.jwt.profile.allowed.scopes=a,b\n");
        String url = sample.pool("default", "");
        // SCOTT is mapped but has no profile, BLAKE's profile points its JWK URL outside the
        // allowed list, and HR gets its own scopes property. No HR profile row is inserted here,
        // yet the HR test expects one, so it comes with the sample database.
        SampleDatabase.sql(url,
                "CREATE USER SCOTT PASSWORD 'x'", "CREATE SCHEMA SCOTT AUTHORIZATION SCOTT",
                "CREATE USER BLAKE PASSWORD 'x'", "CREATE SCHEMA BLAKE AUTHORIZATION BLAKE",
                "INSERT INTO ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) VALUES ('SCOTT', 'scott'), ('BLAKE', 'blake')",
                "INSERT INTO ORDS_METADATA.ORDS_JWT_PROFILES (SCHEMA_NAME, ISSUER, AUDIENCE, JWK_URL, ALLOWED_SKEW)"
                        + " VALUES ('BLAKE', 'i', 'a', 'http://elsewhere.example/jwks', -1)",
                "INSERT INTO ORDS_METADATA.ORDS_PROPERTIES VALUES ('HR', 'security.jwt.profile.allowed.scopes', 'c, d')");
        launcher = StandaloneLauncher.start(folder, 0);
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    @Test
    void loadsTheSchemaProfileOverGlobalSettings() throws Exception {
        JWTProfile profile = load("/hr/");
        assertEquals("http://127.0.0.1:8181/oauth2/v1/keys", profile.jwkURL().toString());
        assertEquals("http://127.0.0.1:8181", profile.issuer());
        assertEquals("hr-api", profile.audience());
        assertEquals(new TimeDuration(60, TimeUnit.SECONDS), profile.allowedSkew());
        assertEquals(new TimeDuration(2, TimeUnit.HOURS), profile.allowedAge(), "a null column takes the global setting");
        assertNull(profile.roleClaimName());
        assertEquals("http://127.0.0.1:8181", profile.authorizationServerURL());
        assertEquals(List.of("c", "d"), profile.allowedScopes(), "the schema's setting replaces the global one");
        assertEquals(List.of(), profile.allowedRoles());
        assertEquals(JWTProfile.JWKURLTrustMode.ALLOW_LISTED, profile.trustMode());
    }

    @Test
    void schemaWithoutProfileHasNone() {
        // The scott path maps, but with no profile row the loader throws instead of returning
        // null.
        assertThrows(JWTProfileNotAvailableException.class, () -> load("/scott/"));
    }

    @Test
    void jwkUrlOutsideTheAllowListIsRefused() {
        // A JWK URL outside the allowed list surfaces as MalformedURLException, not as a missing
        // profile.
        assertThrows(MalformedURLException.class, () -> load("/blake/"));
    }

    private static JWTProfile load(String path) throws Exception {
        Services app = launcher.applicationContext().services();
        HttpServletRequest request = ServletRequests.getInstance().services(
                new SyntheticRequest("GET", URI.create(launcher.baseUrl()), path, StreamCopy.emptyStream(), new String[0]),
                app);
        // One-element arrays let the chain lambda hand back a value or a failure, since captured
        // locals must be effectively final.
        JWTProfile[] profile = new JWTProfile[1];
        Exception[] failure = new Exception[1];
        app.acquire(URLMappingFilter.class).doFilter(request, HttpResponses.getInstance().response(request),
                (req, resp) -> {
                    try {
                        // Acquired from the request scope so that the loader sees the schema the
                        // filter mapped for this path.
                        profile[0] = ServletRequests.getInstance().services(req).acquire(JWTProfileLoader.class).call();
                    } catch (Exception e) {
                        // The exception is kept rather than thrown, so it reaches the caller with
                        // its own type instead of passing through the filter.
                        failure[0] = e;
                    }
                });
        // Rethrown after the filter returns, so assertThrows sees the loader's exception type.
        if (failure[0] != null) {
            throw failure[0];
        }
        return profile[0];
    }
}
