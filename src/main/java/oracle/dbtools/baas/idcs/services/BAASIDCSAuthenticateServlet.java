/*
 * Serves end-user sign-in for a project's identity domain, behind the API-key and app-check
 * verifiers and with CORS origins taken from a dynamic source. doPost reads the JSON body and
 * chooses a flow from grant_type. The username/password flow and the refresh-token flow each
 * validate their own fields. Each flow then builds an IDCSAuthenticationHelper from the project,
 * log and HTTP clients, and sends its PLSQLResponse back. A FlowException is logged with its
 * upstream status, while the client receives only its status code and client message.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = @PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/authenticate"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(
        dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas"
)
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class BAASIDCSAuthenticateServlet extends BAASOperationServlet {

    // grant_type values the endpoint accepts. Any other string is answered with 400.
    private static final String USER_CREDENTIALS_GRANT = "user_credentials";
    private static final String REFRESH_TOKEN_GRANT = "refresh_token";

    private final BAASHttpClients httpClients;

    private static final long serialVersionUID = -7147812646598104522L;

    @Inject
    public BAASIDCSAuthenticateServlet(Log log,
                                       Connection conn,
                                       PathTemplates pathTemplates,
                                       BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.httpClients = httpClients;
    }

    // getString with a default also returns the default when grant_type holds a non-string value.
    // Both {"grant_type":5} and a body with no grant_type are therefore treated as a password
    // sign-in.
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // grant_type defaults to user_credentials when absent
        JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
        String grantType = reqBody.getString("grant_type", USER_CREDENTIALS_GRANT);

        if (USER_CREDENTIALS_GRANT.equals(grantType)) {
            authenticateWithCredentials(reqBody, res);
        } else if (REFRESH_TOKEN_GRANT.equals(grantType)) {
            refreshToken(reqBody, res);
        } else {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
        }
    }

    // Requires both fields. The username is trimmed but the password is not, so surrounding spaces
    // in a password are sent as typed.
    private void authenticateWithCredentials(JsonObject reqBody, HttpServletResponse res) throws IOException {
        if (!BAAS.Request.checkBody(reqBody, new String[]{"username", "password"})) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        String username = reqBody.getString("username", "").trim();
        String password = reqBody.getString("password", "");

        // A field that is present but empty or all whitespace, such as "username":"   ", is still
        // rejected here after the key check.
        if (username.isBlank() || password.isBlank()) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        try {
            // A new helper is built per request from the current project, so no sign-in state is
            // kept on the servlet.
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
            PLSQLResponse genTokenResult = helper.authenticate(username, password);
            BAAS.Response.sendResponse(res, genTokenResult);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            // Log full upstream details internally, send only sanitized message to client
            log.warning(IDCSSafeMessages.operationFailed(
                    e.getOperation(), e.getUpstreamStatusCode(), e.statusCode));
            // The public statusCode field becomes the HTTP status. The upstream status code
            // appears only in the log.
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }

    // The refresh flow needs only the refresh_token field. Like the password flow, it rejects a
    // blank value before calling the helper.
    private void refreshToken(JsonObject reqBody, HttpServletResponse res) throws IOException {
        if (!BAAS.Request.checkBody(reqBody, new String[]{"refresh_token"})) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        String refreshToken = reqBody.getString("refresh_token", "");
        if (refreshToken.isBlank()) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        try {
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
            // The helper's PLSQLResponse is written as-is through sendResponse, the same way as in
            // the password flow.
            PLSQLResponse refreshResult = helper.refreshToken(refreshToken);
            BAAS.Response.sendResponse(res, refreshResult);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            // Log full upstream details internally, send only sanitized message to client
            log.warning(IDCSSafeMessages.operationFailed(
                    e.getOperation(), e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }
}
