/*
 * Reads and updates the identity-domain password policy for a project. GET needs viewer access and
 * POST needs developer access. POST first checks the JSON body's keys, types and length range, and
 * rejects bad input with 400 before any remote work is done. Each handler then builds a secret
 * handler from the database connection, the crypto agent and the HTTP clients, and wraps it in a
 * ConsoleIDCSHelper that makes the remote call. Credential lookup failures return the provider's
 * code, IDCSException returns its own code and client message, and any other exception returns a
 * generic 500.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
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
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Binds the servlet to the project-scoped pwdpolicy path, where :project_id identifies the project
 * whose role is checked.
 */
@Dispatches(value = @PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/pwdpolicy"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSPwdPolicy extends BAASOperationServlet {
    
    /**
     * Used only to build a fresh IDCSSecretStoreAdapter on each request, so no adapter or handler
     * state carries over between calls.
     */
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    private final static String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    private static final long serialVersionUID = -7147812646598104521L;

    private static final int SUCCESS = 1;

    @Inject
    public IDCSPwdPolicy(Connection conn,
                            Log log,
                            PathTemplates pathTemplates,
                            CryptoAgent crypto,
                            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    /**
     * The steps run in a fixed order: role check, body shape, value types, exact integer
     * conversion, length range, credential lookup, then the remote update. Each failure writes its
     * own error and returns, so no later step runs for a rejected request.
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        log.fine("IDCSPwdPolicy POST");
        // Check role
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        // match the request against the path template
        pathTemplates.matchedTemplate(request);
        
        // get policy from body
        JsonObject policyData = BAAS.Request.readBody(request.getInputStream());
        // Check parameters
        if (!BAAS.Request.checkBody(policyData, new String[]{"min_pwd_len", "max_pwd_len", "upper_case", "lower_case", "num_char", "special_char"})) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        // Only the two lengths and special_char have their types checked here. upper_case,
        // lower_case and num_char must be present but are forwarded with whatever JSON type the
        // client sent.
        if (policyData.get("min_pwd_len").getValueType() != JsonValue.ValueType.NUMBER
                || policyData.get("max_pwd_len").getValueType() != JsonValue.ValueType.NUMBER
                || policyData.get("special_char").getValueType() != JsonValue.ValueType.STRING) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        int minPasswordLength;
        int maxPasswordLength;
        try {
            // intValueExact rejects any number that is not an exact int. Both 8.5 and 3000000000
            // throw ArithmeticException and end in a 400 rather than being rounded or truncated.
            minPasswordLength = policyData.getJsonNumber("min_pwd_len").intValueExact();
            maxPasswordLength = policyData.getJsonNumber("max_pwd_len").intValueExact();
        } catch (ArithmeticException e) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        // Accepted lengths satisfy 6 <= min <= max <= 30. For example, min 8 with max 20 passes,
        // min 5 fails the lower bound, and min 20 with max 10 fails the ordering. A max below 6
        // can never pass, because min would then have to be below 6 or above max.
        if (minPasswordLength < 6 || maxPasswordLength > 30 || minPasswordLength > maxPasswordLength) {
            BAAS.Response.onError(response, 400, "Password length must be between 6 and 30, and minimum length cannot exceed maximum length");
            return; 
        }

        // The adapter wraps the crypto agent so the provider can reach the stored admin
        // credentials. getHandler's result is cast to IDCSSecretHandler, which ConsoleIDCSHelper
        // requires.
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider =
                    new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException ge) {
            // The provider's code is passed both as the status and as the error code, and the same
            // code becomes the HTTP status of the response.
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", ge.getCode(), ge.getCode()));
            BAAS.Response.onError(response, ge.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        // Create IDCS helper
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        // call to IDCS to update the password policy
        try {
            // The whole validated body is forwarded, so any extra keys beyond the six checked ones
            // also reach the helper. The helper's JSON result is returned to the client unchanged.
            JsonObject res = helper.updatePasswordPolicy(policyData, "PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException  ex) {
            log.warning(IDCSSafeMessages.operationFailed(ex.getOperation(), ex.getOriginalStatus(), ex.getErrorCode()));
            // Pass the IDCS status code to the client (sanitized message)
            BAAS.Response.onError(response, ex.getErrorCode(), ex.getClientMessage());
        } catch (Exception ex) {
            // The catch-all comes after IDCSException so that helper failures keep their specific
            // code. Everything else is logged by operation name only and answered with a fixed 500
            // message.
            log.warning(IDCSSafeMessages.operationError("updatePasswordPolicy"));
            BAAS.Response.onError(response, 500, "Internal server error.");
        }
    }
    
    /**
     * Reading needs only viewer access and takes no body. Apart from the role level, it repeats
     * the credential lookup and error mapping used by doPost.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.fine("IDCSPwdPolicy GET");
        // Check role
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        // match the request against the path template
        pathTemplates.matchedTemplate(request);
        
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider =
                    new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException ge) {
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials", ge.getCode(), ge.getCode()));
            BAAS.Response.onError(response, ge.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        // Create IDCS helper
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        // call to IDCS to read the password policy
        try {
            JsonObject res = helper.getPasswordPolicy("PasswordPolicy");
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException  ex) {
            log.warning(IDCSSafeMessages.operationFailed(ex.getOperation(), ex.getOriginalStatus(), ex.getErrorCode()));
            // Pass the IDCS status code to the client (sanitized message)
            BAAS.Response.onError(response, ex.getErrorCode(), ex.getClientMessage());
        } catch (Exception ex) {
            log.warning(IDCSSafeMessages.operationError("getPasswordPolicy"));
            BAAS.Response.onError(response, 500, "Internal server error.");
        }    
    }
}
