/*
 * Starts two launchers once for the class, each on its own generated configuration folder, and
 * sends them HTTP requests through java.net.http clients. The tests check that the r referral
 * parameter picks the sign-in form, that the form's resources are served, that each landing page
 * follows its feature flag, and what happens when credentials are posted to sign-in/check. Each
 * test builds its own client through client(), so cookies stay within one test even though the
 * servers are shared. Redirects are never followed, so each 302 and its Location header can be
 * asserted directly. Both servers close after the last test.
 */
package oracle.dbtools.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.standalone.StandaloneLauncher;

/**
 * J14 to J17 over HTTP through the launcher: the sign-in form and its resources, sign-in with a
 * user of the configuration, and the two landing pages with their feature on and off. Server
 * {@code sdw} has {@code feature.sdw} on and {@code feature.fusabase} off, server {@code baas} the
 * reverse.
 */
class SignInPagesTest {

    @TempDir
    static Path folder;
    /**
     * Shared by every test, so server-side state such as sessions carries over between tests; each
     * test's fresh client keeps its own cookies apart.
     */
    static StandaloneLauncher sdw;
    static StandaloneLauncher baas;

    @BeforeAll
    static void start() throws Exception {
        // config("sdw", true) writes feature.sdw=true and feature.fusabase=false. The second
        // argument is 0, and requests find the server through baseUrl() rather than through a
        // fixed port.
        sdw = StandaloneLauncher.start(config("sdw", true), 0);
        baas = StandaloneLauncher.start(config("baas", false), 0);
    }

    /**
     * Writes settings.properties with the two flags always opposite, so true gives
     * "feature.sdw=true\nfeature.fusabase=false\n". It also writes the users file named by
     * Authenticators.USERS, holding one line for alice built by passwordEntry from the password
     * "right" and a fixed eight-byte array.
     */
    private static Path config(String name, boolean sdwFeature) throws Exception {
        Path config = Files.createDirectories(folder.resolve(name));
        Files.writeString(config.resolve("settings.properties"),
                "feature.sdw=" + sdwFeature + "\nfeature.fusabase=" + !sdwFeature + "\n");
        Files.writeString(config.resolve(Authenticators.USERS),
                "alice=" + Authenticators.passwordEntry("right".toCharArray(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }) + "\n");
        return config;
    }

    @AfterAll
    static void stop() {
        // Runs after all tests, whether they passed or failed.
        sdw.close();
        baas.close();
    }

    @Test
    void signInTemplateChosenByReferral() throws Exception {
        HttpResponse<String> page = get(client(), sdw, "/sign-in/?r=_sdw/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Database Actions</h1>"), page.body());
        // The expected text stops before the closing quote, so any data-sign-in value that begins
        // with _sdw/ matches.
        assertTrue(page.body().contains("data-sign-in=\"_sdw/"));
        assertTrue(page.body().contains("<form method=\"post\" action=\"check\">"));
        // the CSRF header and the form's hidden field carry the same token
        String csrf = page.headers().firstValue("CSRF-Token").orElseThrow();
        assertTrue(page.body().contains("name=\"csrf\" value=\"" + csrf + "\""));

        // A referral with more path after console/ still gets the Web console form.
        assertTrue(get(client(), sdw, "/sign-in/?r=console/apps").body().contains("<h1>Web console</h1>"));
        assertTrue(get(client(), sdw, "/sign-in/?r=_/baas-console/").body().contains("data-sign-in=\"_/baas-console/"));
        // no referral, or one that no pattern matches: the default form
        assertTrue(get(client(), sdw, "/sign-in/").body().contains("data-sign-in=\"default\""));
        assertTrue(get(client(), sdw, "/sign-in/?r=other/").body().contains("data-sign-in=\"default\""));
        // If the default form has no Cache-Control header, orElse("") makes it count as not
        // no-store.
        assertFalse(get(client(), sdw, "/sign-in/").headers().firstValue("Cache-Control").orElse("").contains("no-store"));

        // only the exact _helper/ referral is not to be cached
        HttpResponse<String> helper = get(client(), sdw, "/sign-in/?r=_helper/");
        assertTrue(helper.body().contains("<h1>Sign in to continue</h1>"));
        assertEquals("no-cache, no-store, max-age=0", helper.headers().firstValue("Cache-Control").orElse(null));
        // _helper/x falls back to the default form, so the _helper/ match covers only the exact
        // value and not anything that starts with it.
        assertTrue(get(client(), sdw, "/sign-in/?r=_helper/x").body().contains("data-sign-in=\"default\""));
    }

    @Test
    void resources() throws Exception {
        HttpResponse<String> css = get(client(), sdw, "/sign-in/sign-in.css");
        assertEquals(200, css.statusCode());
        assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(null));
        assertTrue(css.body().contains("main {"));
        assertEquals(404, get(client(), sdw, "/sign-in/missing.css").statusCode());
        // HTML resources are rendered with the CSP nonce
        HttpResponse<String> html = get(client(), sdw, "/sign-in/index.html");
        assertEquals(200, html.statusCode());
        // 22 characters from the base64 alphabet with no padding carry a 16-byte value, because 16
        // bytes encode to 24 characters of which the last two are "==".
        assertTrue(Pattern.compile("<script nonce=\"[A-Za-z0-9+/]{22}\">").matcher(html.body()).find(), html.body());
    }

    @Test
    void landingPagesFollowTheirFeature() throws Exception {
        HttpResponse<String> page = get(client(), sdw, "/sql-developer");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("href=\"/ords/sign-in/?r=_sdw/\""), page.body());
        // This configuration sets no environment or service-name suffix, so the page reports
        // unknown and false.
        assertTrue(page.body().contains("data-environment=\"unknown\" data-suffix-defined=\"false\""));
        assertEquals(200, get(client(), sdw, "/sql-developer/sign-in.css").statusCode());
        // feature.fusabase is off on sdw, so the other landing page is not found there; baas
        // checks the reverse below.
        assertEquals(404, get(client(), sdw, "/baas-console").statusCode());

        // The error, message and error_ecid query parameters come back in the page as "Denied
        // (ECID: e1)".
        page = get(client(), baas, "/baas-console?error=SSO_ACCESS_DENIED&message=Denied&error_ecid=e1");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("href=\"/ords/sign-in/?r=_/baas-console/\""), page.body());
        assertTrue(page.body().contains("Denied (ECID: e1)"));
        assertEquals(200, get(client(), baas, "/baas-console/sign-in.css").statusCode());
        assertEquals(404, get(client(), baas, "/sql-developer").statusCode());
    }

    @Test
    void signInWithConfiguredUser() throws Exception {
        HttpClient client = client();
        get(client, sdw, "/sign-in/");
        HttpResponse<String> signedIn = post(client, sdw, "username=alice&password=right");
        assertEquals(302, signedIn.statusCode());
        // endsWith is used because the Location value may be an absolute URL.
        assertTrue(signedIn.headers().firstValue("Location").orElseThrow().endsWith("/ords/sign-in/success"));
        String session = cookie(client, SignInState.SESSION_COOKIE);
        assertNotNull(session);
        // Looks the cookie value up in the server's own Sessions service to confirm that the
        // session belongs to alice.
        assertEquals("alice", sdw.applicationContext().services().acquire(Sessions.class).get(session).user());

        HttpResponse<String> success = get(client, sdw, "/sign-in/success");
        assertEquals(200, success.statusCode());
        assertTrue(success.body().contains("<p class=\"message success\" role=\"status\">You are signed in</p>"), success.body());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpClient client = client();
        get(client, sdw, "/sign-in/");
        // %3Cb%3E decodes to "<b>", so the user "<b>alice" does not exist; the refusal redirects
        // back to the form.
        HttpResponse<String> refused = post(client, sdw, "username=%3Cb%3Ealice&password=wrong");
        assertEquals(302, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").orElseThrow().endsWith("/ords/sign-in/"));
        assertEquals(null, cookie(client, SignInState.SESSION_COOKIE));
        // the same for a known user with a wrong password, and for no password at all
        post(client, sdw, "username=alice&password=wrong");
        assertEquals(null, cookie(client, SignInState.SESSION_COOKIE));
        // This post has no password field at all.
        post(client, sdw, "username=alice");
        assertEquals(null, cookie(client, SignInState.SESSION_COOKIE));

        // the form shows the failure once, with the last user name
        String form = get(client, sdw, "/sign-in/").body();
        assertTrue(form.contains("<p class=\"message error\" role=\"alert\">The user name or password is not valid</p>"), form);
        assertTrue(form.contains("name=\"username\" value=\"alice\""));
        // A second GET no longer carries the error, so the message is shown once only.
        assertFalse(get(client, sdw, "/sign-in/").body().contains("message error"));

        // user input is escaped in the page
        post(client, sdw, "username=%3Cb%3Ealice&password=wrong");
        // The group captures the value attribute up to the next double quote.
        Matcher user = Pattern.compile("name=\"username\" value=\"([^\"]*)\"").matcher(get(client, sdw, "/sign-in/").body());
        assertTrue(user.find());
        // The angle brackets come back as entities, so the posted name cannot add markup to the
        // page.
        assertEquals("&lt;b&gt;alice", user.group(1));
    }

    private static HttpClient client() {
        // A new CookieManager for each client keeps the cookies of each test apart.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private static HttpResponse<String> get(HttpClient client, StandaloneLauncher server, String path) throws Exception {
        // path is appended to baseUrl() as given, so it must begin with "/".
        return client.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(HttpClient client, StandaloneLauncher server, String form) throws Exception {
        // Always posts to /sign-in/check; the caller passes the form body already URL-encoded.
        return client.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/sign-in/check"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String cookie(HttpClient client, String name) {
        // client() installs a CookieManager, so the cast holds; the method returns the first
        // cookie with that name, or null when there is none.
        return ((CookieManager) client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }
}
