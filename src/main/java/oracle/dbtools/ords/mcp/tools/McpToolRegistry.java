package oracle.dbtools.ords.mcp.tools;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.ords.mcp.McpMessages;

/**
 * The tools of the MCP endpoint by name, in the order they were given.
 */
public final class McpToolRegistry {

    private final Map<String, McpTool> tools;

    private McpToolRegistry(Map<String, McpTool> tools) {
        this.tools = tools;
    }

    /**
     * @throws IllegalStateException when two tools have the same name
     */
    public static McpToolRegistry of(Iterable<? extends McpTool> tools) {
        Map<String, McpTool> byName = new LinkedHashMap<>();
        for (McpTool tool : tools) {
            String name = tool.definition().name();
            if (byName.putIfAbsent(name, tool) != null) {
                throw new IllegalStateException(McpMessages.format(McpMessages.MCP_DUPLICATE_TOOL_NAME, name));
            }
        }
        return new McpToolRegistry(byName);
    }

    /** The tool of that name, or null. */
    public McpTool tool(String name) {
        return tools.get(name);
    }

    /** The {@code tools} array of the {@code tools/list} result. */
    public JsonArray toolsList() {
        JsonArrayBuilder list = Json.createArrayBuilder();
        for (McpTool tool : tools.values()) {
            list.add(tool.definition().toJson());
        }
        return list.build();
    }
}
