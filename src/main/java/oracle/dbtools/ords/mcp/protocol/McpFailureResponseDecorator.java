package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import oracle.dbtools.common.ecid.ECID;

/**
 * Adds the request's ECID to the {@code error.data} of a JSON-RPC error reply, so a client can
 * quote it; other replies pass unchanged.
 */
final class McpFailureResponseDecorator {

    private McpFailureResponseDecorator() {
    }

    static JsonObject decorate(JsonObject response, ECID ecid) {
        JsonValue error = response.get("error");
        if (ecid == null || error == null || error.getValueType() != JsonValue.ValueType.OBJECT) {
            return response;
        }
        JsonObject data = error.asJsonObject().getJsonObject("data");
        return Json.createObjectBuilder(response)
                .add("error", Json.createObjectBuilder(error.asJsonObject())
                        .add("data", Json.createObjectBuilder(data == null ? JsonValue.EMPTY_JSON_OBJECT : data)
                                .add("ecid", ecid.toString())))
                .build();
    }
}
