package oracle.dbtools.baas.crypto;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the handler of a secret that the schema keeps in its BAAS secret store (table
 * baas_secrets, one encrypted JSON document per name).
 */
public abstract class BAASSecretHandlerProvider {

    private final Connection conn;
    private final BAASSecretStoreAdapter adapter;

    protected BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
        this.conn = conn;
        this.adapter = adapter;
    }

    public abstract BAASSecretHandler getHandler() throws GetException;

    /**
     * @return the plain text of the named secret
     * @throws GetException 404 when the store has no such secret, 500 when it cannot be read
     */
    protected String fetchCredential(String name) throws GetException {
        try (PreparedStatement stmt = conn.prepareStatement("select secret from baas_metadata.user_baas_secrets where name = ?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new GetException(404, "No stored secret " + name);
                }
                return adapter.reveal(rs.getString(1));
            }
        } catch (SQLException | GeneralSecurityException e) {
            throw new GetException(500, e.getMessage());
        }
    }

    /**
     * A secret could not be had; its code is the HTTP status that tells why.
     */
    public static class GetException extends Exception {

        private static final long serialVersionUID = 1L;
        private final int code;

        public GetException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
