/*
 * Builds and inspects JSON-RPC 2.0 messages, using the standard error codes held here. The
 * predicates sort an incoming object into a request, a notification or a response, and the
 * builders produce result and error objects. Request ids count only when they are strings or
 * numbers; any other id is treated as absent.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;

final class JsonRpcSupport
{
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    private JsonRpcSupport()
    {
    }

    static JsonObject batchRejected()
    {
        // No id is passed, since a batch array carries no single request id.
        return error(null, INVALID_REQUEST,
            McpMessages.from("BATCH_REQUESTS_UNSUPPORTED").toString());
    }

    static JsonObject error(JsonValue id, int code, String message)
    {
        return JsonTextBlocks.objectTemplate(
            """
            {
              "jsonrpc": %s,
              "error": {
                "code": %s,
                "message": %s
              },
              "id": %s
            }
            """,
            JsonTextBlocks.literal("2.0"),
            JsonTextBlocks.literal(code),
            JsonTextBlocks.literal(message),
            JsonTextBlocks.literal(id));
    }

    static JsonValue id(JsonObject message)
    {
        // A missing, JSON null, boolean, object or array id yields Java null.
        JsonValue id = message == null ? null : message.get("id");
        return isValidRequestId(id) ? id : null;
    }

    static JsonObject invalidParams(JsonValue id, String message)
    {
        return error(id, INVALID_PARAMS, message);
    }

    static JsonObject invalidRequest(JsonValue id, String message)
    {
        return error(id, INVALID_REQUEST, message);
    }

    static boolean isJsonRpc(JsonObject message)
    {
        return message != null && "2.0".equals(message.getString("jsonrpc", null));
    }

    static boolean isNotificationShape(JsonObject message)
    {
        // A notification has a method and no id key at all; {"id": null} is not a notification,
        // and hasInvalidRequestId reports it instead.
        return message != null && message.containsKey("method")
            && !message.containsKey("id");
    }

    static boolean hasInvalidRequestId(JsonObject message)
    {
        // For example, {"id": true} or {"id": null} gives true, while a missing id gives false.
        return message != null && message.containsKey("id")
            && !isValidRequestId(message.get("id"));
    }

    static boolean isResponse(JsonObject message)
    {
        // Any object carrying "method" is treated as a request, even if it also has result or
        // error.
        return message != null && !message.containsKey("method")
            && (message.containsKey("result") || message.containsKey("error"));
    }

    static String method(JsonObject message)
    {
        return message == null ? null : message.getString("method", null);
    }

    static JsonObject parseError()
    {
        return error(null, PARSE_ERROR, McpMessages.from("PARSE_ERROR").toString());
    }

    static JsonObject result(JsonValue id, JsonObject body)
    {
        // With no id, the id member is left out entirely rather than written as null.
        if (id == null)
        {
            return JsonTextBlocks.objectTemplate(
                """
                {
                  "jsonrpc": %s,
                  "result": %s
                }
                """,
                JsonTextBlocks.literal("2.0"),
                JsonTextBlocks.literal(body));
        }
        return JsonTextBlocks.objectTemplate(
            """
            {
              "jsonrpc": %s,
              "result": %s,
              "id": %s
            }
            """,
            JsonTextBlocks.literal("2.0"),
            JsonTextBlocks.literal(body),
            JsonTextBlocks.literal(id));
    }

    private static boolean isValidRequestId(JsonValue id)
    {
        if (id == null || JsonValue.NULL.equals(id))
        {
            return false;
        }
        // Any JSON number counts, fractional ones included.
        return id.getValueType() == JsonValue.ValueType.STRING
            || id.getValueType() == JsonValue.ValueType.NUMBER;
    }
}
