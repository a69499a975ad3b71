package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;

import java.io.IOException;

/**
 * A tool that MCP clients list with {@code tools/list} and run with {@code tools/call}.
 */
public interface McpTool {

    McpToolDefinition definition();

    /**
     * Runs the tool with arguments that have passed the input schema.
     * @throws IOException when the tool cannot complete; its message becomes the tool error
     */
    McpToolResult execute(McpToolRequestContext context, JsonObject arguments) throws IOException;
}
