package oracle.dbtools.ords.mcp.tools;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/**
 * The result of a tool call: one text content item, flagged as an error or not.
 */
public final class McpToolResult {

    private final String text;
    private final boolean error;

    private McpToolResult(String text, boolean error) {
        this.text = text == null ? "" : text;
        this.error = error;
    }

    public static McpToolResult successText(String text) {
        return new McpToolResult(text, false);
    }

    public static McpToolResult errorText(String text) {
        return new McpToolResult(text, true);
    }

    /** The {@code tools/call} result object. */
    public JsonObject toJson() {
        return Json.createObjectBuilder()
                .add("content", Json.createArrayBuilder().add(Json.createObjectBuilder()
                        .add("type", "text")
                        .add("text", text)))
                .add("isError", error)
                .build();
    }
}
