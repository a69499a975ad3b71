package oracle.dbtools.baas;

import jakarta.json.JsonObject;

/**
 * The outcome of a BAAS database operation: the HTTP status it calls for and its JSON body, sent
 * to the client as they stand by {@link BAAS.Response#sendResponse}.
 */
public class PLSQLResponse {

    private final int status;
    private final JsonObject body;

    public PLSQLResponse(int status, JsonObject body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public JsonObject getBody() {
        return body;
    }
}
