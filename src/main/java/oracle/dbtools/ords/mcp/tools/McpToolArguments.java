package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import oracle.dbtools.ords.mcp.McpMessages;

/**
 * Reads tool arguments; a refused argument throws {@link IllegalArgumentException} with the
 * message to give back as the tool error.
 */
public final class McpToolArguments {

    private McpToolArguments() {
    }

    /** The string argument, or null when absent or JSON null. */
    public static String optionalString(JsonObject arguments, String toolName, String name) {
        JsonValue value = arguments == null ? null : arguments.get(name);
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException(McpMessages.format(McpMessages.TOOL_ARGUMENT_TYPE, toolName, name, "string"));
        }
        return arguments.getString(name);
    }

    /** The string argument, which must be present and not blank. */
    public static String requiredString(JsonObject arguments, String toolName, String name) {
        String value = blankToNull(optionalString(arguments, toolName, name));
        if (value == null) {
            throw new IllegalArgumentException(McpMessages.format(McpMessages.TOOL_ARGUMENT_REQUIRED, toolName, name));
        }
        return value;
    }

    public static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public static String defaultValue(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
