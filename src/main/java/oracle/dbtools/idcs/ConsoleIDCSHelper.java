/*
 * Sends admin requests to an IDCS domain to change a user's password, to activate or deactivate a
 * user found by user name, and to read or replace a password policy. Each public method builds a
 * SCIM path and body and passes them to call, which asks the secret handler for a new admin token
 * on every request, so the lookup-then-update in changeAccountStatus fetches two tokens. Every
 * failure surfaces as an IDCSException carrying a client status: 502 for transport errors and
 * upstream 5xx, otherwise the upstream status itself.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Calls the admin API of an IDCS domain for the console and for end users, with the schema's
 * stored IDCS admin credentials.
 */
public class ConsoleIDCSHelper {

    /**
     * Supplies the domain base URL and the admin tokens used by every request this class sends.
     */
    private final IDCSSecretHandler handler;
    private final Log log;
    private final BAASHttpClients httpClients;

    public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log, BAASHttpClients httpClients) {
        this.handler = handler;
        this.log = log;
        this.httpClients = httpClients;
    }

    public JsonObject changePassword(String userId, String oldPassword, String password) throws IDCSException {
        JsonObject body = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add(PASSWORD_CHANGER_SCHEMA))
                .add("oldPassword", oldPassword)
                .add("password", password)
                .build();
        // Success means only a 200 status; the response body is parsed but discarded, and a fixed
        // confirmation is returned instead.
        call("changePassword", "PUT", "/admin/v1/UserPasswordChanger/" + encode(userId), body);
        return Json.createObjectBuilder().add("user_id", userId).add("password_changed", true).build();
    }

    /**
     * Finds the user by user name, then sets whether its account is active.
     */
    public JsonObject changeAccountStatus(boolean active, String username) throws IDCSException {
        // Backslashes are escaped before quotes, so the quote escapes added next are not doubled;
        // for example a"b gives the filter userName eq "a\"b".
        String filter = "userName eq \"" + username.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        JsonArray users = call("findUser", "GET", "/admin/v1/Users?filter=" + encode(filter), null)
                .getJsonArray("Resources");
        // No match becomes a 404 to the client ("Not found in the identity service"), while 200 is
        // recorded as the upstream status.
        if (users == null || users.isEmpty()) {
            throw new IDCSException("findUser", 200, 404);
        }
        // When several users match, only the first is changed.
        String id = users.getJsonObject(0).getString("id");
        JsonObject body = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder().add(STATUS_CHANGER_SCHEMA))
                .add("active", active)
                .build();
        JsonObject changed = call("changeAccountStatus", "PUT", "/admin/v1/UserStatusChanger/" + encode(id), body);
        // Echoes the state IDCS reports, falling back to the requested value when the response has
        // no boolean "active".
        return Json.createObjectBuilder().add("username", username).add("active", changed.getBoolean("active", active)).build();
    }

    public JsonObject getPasswordPolicy(String policyId) throws IDCSException {
        return call("getPasswordPolicy", "GET", "/admin/v1/PasswordPolicies/" + encode(policyId), null);
    }

    public JsonObject updatePasswordPolicy(JsonObject policy, String policyId) throws IDCSException {
        // The given policy is sent unchanged as the PUT body.
        return call("updatePasswordPolicy", "PUT", "/admin/v1/PasswordPolicies/" + encode(policyId), policy);
    }

    /**
     * Sends one admin request with a fresh admin token. A status other than 200 becomes an
     * IDCSException with that status; an unreachable domain gives 502.
     */
    private JsonObject call(String operation, String method, String path, JsonObject body) throws IDCSException {
        // A token failure propagates as its own IDCSException with client status 502.
        String token = handler.adminToken();
        // The handler's URL has no trailing slash, so each path begins with one.
        HttpRequest request = httpClients.newRequestBuilder(URI.create(handler.url() + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/scim+json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response;
        try {
            // Any failure to send or receive, including interruption, is logged at fine level only
            // and reported as upstream 0, client 502.
            response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            log.fine(e);
            throw new IDCSException(operation, 0, 502);
        }
        if (response.statusCode() != 200) {
            // For example, 404 stays 404, 503 becomes 502, and 201 also fails, with client status
            // 201.
            throw new IDCSException(operation, response.statusCode(), response.statusCode() >= 500 ? 502 : response.statusCode());
        }
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    private static String encode(String text) {
        // URLEncoder form-encodes a space as +, while a literal + is already %2B, so this replace
        // turns only spaces into %20; "a b" gives "a%20b".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static final String PASSWORD_CHANGER_SCHEMA = "urn:ietf:params:scim:schemas:oracle:idcs:UserPasswordChanger";
    private static final String STATUS_CHANGER_SCHEMA = "urn:ietf:params:scim:schemas:oracle:idcs:UserStatusChanger";
}
