package oracle.dbtools.baas;

import jakarta.json.JsonObject;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Where the project enforces app check, passes only a request whose X-BAAS-AppCheck header holds a
 * valid BAAS token of the project with the app-check scope. Other projects pass every request.
 */
public class BAASAppCheckVerifier implements BAAS.Verifier {

    @Override
    public boolean verify(HttpServletRequest request, BAAS.Project project) throws SQLException {
        if (!project.appCheck()) {
            return true;
        }
        String token = request.getHeader("X-BAAS-AppCheck");
        if (token == null) {
            return false;
        }
        JsonObject auth = BAAS.Request.auth(project.connection(), token, "app-check");
        return auth != null && project.id().equals(auth.getString("project_id"));
    }
}
