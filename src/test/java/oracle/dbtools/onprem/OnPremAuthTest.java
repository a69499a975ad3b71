/*
 * Checks stored on-premises sign-in credentials and the OIDC flows against a local identity server
 * started once for the class. The store test writes encrypted method configurations into the
 * secrets table of an in-memory database and reads them back through the secret handler provider.
 * It expects one credentials type per method, 404 for an unknown name and 500 for a wrong key. The
 * flow tests fetch an authorization code over HTTP with a chosen nonce, run the code flow, and
 * exercise the token exchange with a valid token and with tokens that are forged or addressed to
 * another client.
 */
package oracle.dbtools.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.stubs.identity.IdcsDomain;
import oracle.dbtools.stubs.identity.IdentityServer;

/**
 * J23 (stored on-premises credentials) and J24 (OIDC authorization-code flow and token exchange)
 * against the database and identity stand-ins.
 */
class OnPremAuthTest {

    /**
     * One fallback log shared by every provider and flow built here.
     */
    private static final Log LOG = FallbackLog.log();
    private static final String REDIRECT = "http://127.0.0.1/callback";
    private static IdentityServer idp;
    private static IdcsDomain domain;
    private static OIDCCredentials credentials;

    @BeforeAll
    static void start() throws Exception {
        idp = IdentityServer.start(0, null);
        domain = IdcsDomain.of(idp);
        domain.addUser("ann", "Secret#1", "ann@example.com");
        // The first argument reappears as iss in the user details, and the domain URL is where the
        // tokens are issued.
        credentials = new OIDCCredentials("oidc_corp", "app1", "app1-secret", domain.url());
    }

    @AfterAll
    static void stop() {
        idp.close();
    }

    @Test
    void storedCredentialsGiveTheirProviderType() throws Exception {
        // Every secret is encrypted with this key, so an agent built with another key must fail to
        // read them.
        CryptoAgent crypto = new CryptoAgent("j23-key");
        try (Connection conn = DriverManager.getConnection("jdbc:standin:mem:baas-onprem", "OWNER", "owner")) {
            // The four rows give the four results below; the google row has no issuerURL, yet its
            // handler reports a fixed issuer.
            store(conn, crypto, "saml_corp", "{\"entityID\":\"e\",\"SSOurl\":\"https://sso\",\"certificate\":\"c\"}");
            store(conn, crypto, "oidc_corp", "{\"ci\":\"a\",\"cs\":\"b\",\"issuerURL\":\"https://issuer\"}");
            store(conn, crypto, "google", "{\"ci\":\"a\",\"cs\":\"b\"}");
            store(conn, crypto, "github", "{\"ci\":\"a\",\"cs\":\"b\"}");
            BAASSecretStoreAdapter adapter = new BAASSecretStoreAdapter(crypto);

            assertInstanceOf(SAMLCredentials.class, provider(conn, adapter, "saml_corp").getHandler());
            assertEquals("https://issuer", ((OIDCCredentials) provider(conn, adapter, "oidc_corp").getHandler()).getIssuerURL());
            assertEquals("https://accounts.google.com", ((OIDCCredentials) provider(conn, adapter, "google").getHandler()).getIssuerURL());
            assertInstanceOf(OAuthCredentials.class, provider(conn, adapter, "github").getHandler());

            // A name with no stored row fails with code 404, while a row that cannot be decrypted
            // fails with 500.
            assertEquals(404, assertThrows(BAASSecretHandlerProvider.GetException.class,
                    () -> provider(conn, adapter, "oidc_other").getHandler()).getCode());
            BAASSecretStoreAdapter wrongKey = new BAASSecretStoreAdapter(new CryptoAgent("other-key"));
            assertEquals(500, assertThrows(BAASSecretHandlerProvider.GetException.class,
                    () -> provider(conn, wrongKey, "google").getHandler()).getCode());
        }
    }

    @Test
    void authorizationCodeFlowChecksTheNonce() throws Exception {
        // The code was issued with nonce n-1, and the flow expects n-1.
        OIDCAuthProvider.AuthCodeFlow flow = new OIDCAuthProvider.AuthCodeFlow(code("n-1"), REDIRECT, Map.of("nonce", "n-1"), LOG);
        // Before the user details are fetched the flow holds no token, so asking for it is refused
        // with 503.
        assertEquals(503, assertThrows(AuthProtocolException.class, flow::getToken).getStatus());
        // Fetching the user details redeems the code, and after that getToken returns the ID
        // token.
        JsonObject user = new OIDCAuthProvider(credentials, flow).getUserDetails();
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("oidc_corp", user.getString("iss"));

        // the same ID token, brought by the user, passes the token exchange
        assertEquals("ann@example.com", new OIDCAuthProvider.TokenExchange(flow.getToken(), LOG)
                .getUserDetails(credentials).getString("email"));

        // The code carries nonce n-2 while the flow expects n-1, so the ID token is refused as
        // invalid with 403.
        OIDCAuthProvider.AuthCodeFlow replayed = new OIDCAuthProvider.AuthCodeFlow(code("n-2"), REDIRECT, Map.of("nonce", "n-1"), LOG);
        AuthProtocolException refused = assertThrows(AuthProtocolException.class, () -> replayed.getUserDetails(credentials));
        assertEquals(403, refused.getStatus());
        assertEquals(OnPremAuthMessages.Reason.INVALID_TOKEN, refused.getReason());
    }

    @Test
    void tokenExchangeRefusesABadSignatureOrAudience() throws Exception {
        // Signed by the server for audience app1, which matches the client; only its signature is
        // spoiled below.
        String token = IdentityServer.token().issuer(domain.url()).audience("app1").subject("ann")
                .claim("email", "ann@example.com").sign();
        String[] parts = token.split("\\.");
        // Reversing the signature part keeps the header and payload, but the token no longer
        // verifies.
        String forged = parts[0] + "." + parts[1] + "." + new StringBuilder(parts[2]).reverse();
        assertEquals(403, assertThrows(AuthProtocolException.class,
                () -> new OIDCAuthProvider.TokenExchange(forged, LOG).getUserDetails(credentials)).getStatus());

        // Validly signed, but for audience app2 instead of the client id app1.
        String otherAudience = IdentityServer.token().issuer(domain.url()).audience("app2").subject("ann")
                .claim("email", "ann@example.com").sign();
        assertEquals(403, assertThrows(AuthProtocolException.class,
                () -> new OIDCAuthProvider.TokenExchange(otherAudience, LOG).getUserDetails(credentials)).getStatus());
    }

    private static OnPremSecretHandlerProvider provider(Connection conn, BAASSecretStoreAdapter adapter, String method) {
        return new OnPremSecretHandlerProvider(conn, adapter, LOG, method);
    }

    private static void store(Connection conn, CryptoAgent crypto, String name, String config) throws Exception {
        // MERGE keyed on schema and name replaces any earlier row, so storing a name twice keeps
        // one secret.
        try (PreparedStatement stmt = conn.prepareStatement(
                "MERGE INTO BAAS_METADATA.BAAS_SECRETS (SCHEMA_NAME, NAME, SECRET) KEY (SCHEMA_NAME, NAME) VALUES (CURRENT_SCHEMA, ?, ?)")) {
            stmt.setString(1, name);
            // Only the encrypted form of the configuration is stored.
            stmt.setString(2, crypto.encrypt(config));
            stmt.executeUpdate();
        }
    }

    /** Signs ann in at the identity domain and answers the code of the redirect. */
    private static String code(String nonce) throws Exception {
        // The identity server signs the user in from login_hint and answers with a redirect. A
        // default HttpClient does not follow redirects, so the Location header can be read
        // directly.
        HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(domain.url()
                + "/oauth2/v1/authorize?response_type=code&client_id=app1&login_hint=ann&nonce=" + nonce
                + "&redirect_uri=" + REDIRECT)).build(), HttpResponse.BodyHandlers.discarding());
        // The greedy match cuts everything up to the last code=, leaving the code value; this
        // relies on code being the final query parameter.
        return response.headers().firstValue("Location").orElseThrow().replaceAll(".*code=", "");
    }
}
