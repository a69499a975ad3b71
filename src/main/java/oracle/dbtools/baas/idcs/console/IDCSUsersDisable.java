/*
 * Activates or deactivates one identity-domain user account, chosen by the username query
 * parameter, in a PUT that needs developer access. The body must carry a boolean "active". A
 * secret handler built from the database connection and the crypto agent then gives
 * ConsoleIDCSHelper admin access for the status change. Credential lookup failures return the
 * provider's code. IDCSException returns its error code with a fixed message, and any other
 * exception returns 500.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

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
 * The user is not part of the route. It comes from the username request parameter.
 */
@Dispatches(value = @PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user/status"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSUsersDisable extends BAASOperationServlet {
    
    /**
     * Used only to build a per-request IDCSSecretStoreAdapter.
     */
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    private final static String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    private static final long serialVersionUID = -7147812646598104521L;

    private static final int SUCCESS = 1;

    @Inject
    public IDCSUsersDisable(Connection conn,
                            Log log,
                            PathTemplates pathTemplates,
                            CryptoAgent crypto,
                            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        log.fine("IDCSUsersDisable Servlet");
    }
    
    /**
     * Validation runs before credentials are fetched: role, then username, then body keys, then
     * the boolean type. A rejected request therefore never touches the secret store.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Check role
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }
        // match the request against the path template
        pathTemplates.matchedTemplate(request);

        // get username from request parameters
        String username = request.getParameter("username");
        // Only a missing parameter is rejected here. An empty value such as ?username= passes and
        // is sent on to the helper as-is.
        if (username == null) {
            BAAS.Response.onError(response, 400, "Missing required parameter username");
            return;
        }

        // get status from body
        JsonObject userData = BAAS.Request.readBody(request.getInputStream());
        // Check parameters
        if (!BAAS.Request.checkBody(userData, new String[]{"active"})) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }
        boolean activeValue;
        try {
            // JsonObject.getBoolean throws NullPointerException when the key is absent and
            // ClassCastException when the value is not true or false. A body like {"active":"yes"}
            // or {"active":1} therefore ends in a 400.
            activeValue = userData.getBoolean("active");
        } catch (NullPointerException | ClassCastException e) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider =
                    new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException ge) {
            // Only the numeric code is logged, and the same code becomes the HTTP status sent to
            // the client.
            log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + ge.getCode());
            BAAS.Response.onError(response, ge.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        // Create IDCS helper
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        // call to IDCS to change the account status
        try {
            // The parsed boolean and the username are passed straight through. The helper's JSON
            // result becomes the success body.
            JsonObject res = helper.changeAccountStatus(activeValue, username);
            BAAS.Response.onSuccess(response, res);
        } catch (IDCSException ex) {
            // The client gets the IDCS error code as its HTTP status but a fixed message, so no
            // upstream error text reaches it.
            log.warning("Unable to update IDCS user status. IDCS status code: " + ex.getErrorCode());
            // Pass the IDCS status code through to the client
            BAAS.Response.onError(response, ex.getErrorCode(), "Unable to update IDCS user status");
        } catch (Exception ex) {
            log.warning("Unable to update IDCS user status due to an unexpected error.");
            BAAS.Response.onError(response, 500, "Internal server error.");
        }
    }
}
