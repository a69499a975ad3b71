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
        this.text = text == null ? "" : text; //$NON-NLS-1$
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
                .add("content", Json.createArrayBuilder().add(Json.createObjectBuilder() //$NON-NLS-1$
                        .add("type", "text") //$NON-NLS-1$ //$NON-NLS-2$
                        .add("text", text))) //$NON-NLS-1$
                .add("isError", error) //$NON-NLS-1$
                .build();
    }
}
