/*
 * Lets a signed-in end user change their own password through a PUT behind the API-key and
 * app-check verifiers. The user id is taken from the request's token, not from the body. The body
 * must hold exactly oldPassword and password, both non-blank. Admin credentials from the secret
 * store then let ConsoleIDCSHelper carry out the change for that user id. Token failures,
 * credential lookup failures, IDCSException and other exceptions each map to their own status and
 * message.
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
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = @PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/changePassword"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(
        dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas"
)
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class BAASIDCSChangePasswordServlet extends BAASOperationServlet {

    // Used only to build the per-request IDCSSecretStoreAdapter that reaches the admin
    // credentials.
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;

    private static final long serialVersionUID = -7147812646598104524L;

    @Inject
    public BAASIDCSChangePasswordServlet(Connection conn,
                                         Log log,
                                         PathTemplates pathTemplates,
                                         CryptoAgent crypto,
                                         BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    // The token is checked before the body is read, so a request with a bad token is rejected
    // without its body being parsed.
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Validate token and extract user_id.
        JsonObject authInfo;
        try {
            // The user id comes from the token, so a caller can only change the password of the
            // account the token belongs to.
            authInfo = IDCSAuthenticationHelper.authInfoFromBaasToken(conn, log, request);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(
                    e.getOperation(), e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(response, e.statusCode, e.getClientMessage());
            return;
        }
        // A token without a usable user_id, including one whose value is blank, is answered with
        // 403 instead of being passed on.
        String userId = authInfo.getString("user_id", "");
        if (userId.isBlank()) {
            BAAS.Response.onError(response, 403, "Invalid token");
            return;
        }

        // Parse and validate request body
        JsonObject requestBody;
        try {
            // Any failure while reading or parsing the body ends in a 400.
            requestBody = BAAS.Request.readBody(request.getInputStream());
        } catch (Exception ex) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        // The size check rejects extra keys, so {"oldPassword":"a","password":"b","x":1} fails.
        // getString with a default returns "" for a non-string value, so a numeric password counts
        // as blank here. This guarantees that the later getString calls without a default find
        // strings.
        if (!BAAS.Request.checkBody(requestBody, new String[]{"oldPassword", "password"})
                || requestBody.size() != 2
                || requestBody.getString("oldPassword", "").isBlank()
                || requestBody.getString("password", "").isBlank()) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        IDCSSecretHandler handler;
        try {
            IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            // The credential lookup happens only after all client input has passed validation.
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException ge) {
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", ge.getCode(), ge.getCode()));
            BAAS.Response.onError(response, ge.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        try {
            ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
            // Both passwords are passed exactly as sent, untrimmed, together with the user id from
            // the token.
            JsonObject result = helper.changePassword(
                    userId,
                    requestBody.getString("oldPassword"),
                    requestBody.getString("password"));
            BAAS.Response.onSuccess(response, result);
        } catch (IDCSException ex) {
            log.warning(IDCSSafeMessages.operationFailed(
                    ex.getOperation(), ex.getOriginalStatus(), ex.getErrorCode()));
            // The IDCS error code becomes the HTTP status, paired with the exception's client
            // message. The original upstream status is only logged.
            BAAS.Response.onError(response, ex.getErrorCode(), ex.getClientMessage());
        } catch (Exception ex) {
            log.warning(IDCSSafeMessages.operationError("changePassword"));
            BAAS.Response.onError(response, 500, "Internal server error.");
        }
    }
}
