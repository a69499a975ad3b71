package oracle.dbtools.baas.idcs.services;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Signs the end users of a project in through the project's IDCS domain (password and refresh
 * grants) and gives them BAAS tokens of the project; reads the auth object of a BAAS token.
 */
class IDCSAuthenticationHelper {

    private final BAAS.Project project;
    private final Log log;
    private final BAASHttpClients httpClients;

    IDCSAuthenticationHelper(BAAS.Project project, Log log, BAASHttpClients httpClients) {
        this.project = project;
        this.log = log;
        this.httpClients = httpClients;
    }

    PLSQLResponse authenticate(String username, String password) throws FlowException {
        return grant("authenticate", "grant_type=password&username=" + encode(username)
                + "&password=" + encode(password) + "&scope=" + encode(SCOPE), "Invalid username or password");
    }

    PLSQLResponse refreshToken(String refreshToken) throws FlowException {
        return grant("refreshToken", "grant_type=refresh_token&refresh_token=" + encode(refreshToken),
                "Invalid refresh token");
    }

    /**
     * The auth object of the request's BAAS token for the services scope.
     *
     * @throws FlowException 401 without a valid token, 500 when the token cannot be read
     */
    static JsonObject authInfoFromBaasToken(Connection conn, Log log, HttpServletRequest request) throws FlowException {
        try {
            InputStream auth = BAAS.Request.getAuthIfValid(conn, log, request, SERVICES_SCOPE);
            if (auth == null) {
                throw new FlowException("validateToken", 0, 401, "Invalid token");
            }
            return BAAS.Request.readBody(auth).getJsonObject("auth");
        } catch (SQLException e) {
            log.fine(e);
            throw new FlowException("validateToken", 0, 500, "Internal server error.");
        }
    }

    /**
     * Posts a grant to the project's IDCS token endpoint as the project's client; on success
     * stores a BAAS token for the user that the IDCS access token names. IDCS refusing the grant
     * gives 401 with the refusal text, any other failure of IDCS 502.
     */
    private PLSQLResponse grant(String operation, String form, String refusal) throws FlowException {
        if (project.idcsUrl() == null) {
            throw new FlowException(operation, 0, 500, "Identity service not configured");
        }
        HttpResponse<String> response;
        try {
            response = new IDCSSecretHandler(project.idcsUrl(), project.idcsClientId(), project.idcsClientSecret(), httpClients)
                    .token(form);
        } catch (Exception e) {
            log.fine(e);
            throw new FlowException(operation, 0, 502, "Identity service unavailable");
        }
        int status = response.statusCode();
        if (status == 400 || status == 401) {
            throw new FlowException(operation, status, 401, refusal);
        }
        if (status != 200) {
            throw new FlowException(operation, status, 502, "Identity service unavailable");
        }
        JsonObject tokens = Json.createReader(new StringReader(response.body())).readObject();
        String[] parts = tokens.getString("access_token").split("\\.");
        JsonObject claims = Json.createReader(new StringReader(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))).readObject();
        try {
            return project.issueToken(claims.getString("sub"), claims.getString("user_id", null),
                    tokens.getString("refresh_token", ""));
        } catch (SQLException e) {
            log.fine(e);
            throw new FlowException(operation, status, 500, "Internal server error.");
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * A step of a sign-in flow failed. statusCode and the client message go to the client; the
     * upstream status (0 when IDCS was not reached) only to the log.
     */
    static class FlowException extends Exception {

        private static final long serialVersionUID = 1L;

        final int statusCode;
        private final String operation;
        private final int upstreamStatusCode;

        FlowException(String operation, int upstreamStatusCode, int statusCode, String clientMessage) {
            super(clientMessage);
            this.operation = operation;
            this.upstreamStatusCode = upstreamStatusCode;
            this.statusCode = statusCode;
        }

        String getOperation() {
            return operation;
        }

        int getUpstreamStatusCode() {
            return upstreamStatusCode;
        }

        String getClientMessage() {
            return getMessage();
        }
    }

    private static final String SCOPE = "urn:opc:idm:__myscopes__ offline_access";
    private static final String SERVICES_SCOPE = "baas-services";
}
