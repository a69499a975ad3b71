/*
 * Looks up the request's apikey header among the project's keys. It passes when the project's
 * connection returns a matching row.
 */
package oracle.dbtools.baas;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Passes a request whose apikey header holds one of the project's API keys (table baas_api_keys).
 */
public class BAASApiKeyVerifier implements BAAS.Verifier {

    @Override
    public boolean verify(HttpServletRequest request, BAAS.Project project) throws SQLException {
        String key = request.getHeader("apikey");
        // With no header the request fails without running a query.
        if (key == null) {
            return false;
        }
        try (PreparedStatement stmt = project.connection().prepareStatement(
                "select 1 from baas_metadata.user_baas_api_keys where project_id = ? and api_key = ?")) {
            stmt.setString(1, project.id());
            stmt.setString(2, key);
            try (ResultSet rs = stmt.executeQuery()) {
                // A single matching row is enough; what it holds is never read.
                return rs.next();
            }
        }
    }
}
