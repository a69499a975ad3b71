package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * Gives the IDCS admin credentials of the schema: the stored secret "idcs", a JSON document with
 * the domain URL ("url") and the admin client's id ("ci") and secret ("cs").
 */
public class IDCSSecretHandlerProvider extends BAASSecretHandlerProvider {

    private final BAASHttpClients httpClients;

    public IDCSSecretHandlerProvider(Connection conn, IDCSSecretStoreAdapter adapter, BAASHttpClients httpClients) {
        super(conn, adapter);
        this.httpClients = httpClients;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        JsonObject config = Json.createReader(new StringReader(fetchCredential(SECRET_NAME))).readObject();
        return new IDCSSecretHandler(config.getString("url"), config.getString("ci"), config.getString("cs"), httpClients);
    }

    private static final String SECRET_NAME = "idcs";
}
