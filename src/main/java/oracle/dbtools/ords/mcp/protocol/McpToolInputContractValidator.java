/*
 * Checks `tools/call` arguments against a tool's input schema and throws
 * `McpInvalidParamsException` at the first violation, returning normally otherwise. Required names
 * are checked first. Then each argument must be declared in `properties` unless
 * `additionalProperties` allows extras, and declared arguments must match the schema's `type` and
 * `enum`. No other schema keywords are applied, and nested schemas are not descended into.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;

/**
 * Validates {@code tools/call.params.arguments} against the tool's input schema before
 * dispatch.
 *
 * <p>Missing required arguments, unsupported arguments, type mismatches and values outside a
 * declared enum are rejected; accepted values are left unchanged.</p>
 */
final class McpToolInputContractValidator {

    private McpToolInputContractValidator() {
    }

    static void validate(McpToolDefinition definition, JsonObject arguments) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(arguments, "arguments");

        final JsonObject inputSchema = definition.inputSchema();
        // Required names are checked before the per-argument loop, so a missing required argument
        // is reported ahead of any unsupported or mistyped one.
        validateRequired(definition.name(), inputSchema, arguments);

        // When the schema has no `properties`, every argument counts as undeclared and passes only
        // if extras are allowed.
        final JsonObject properties = inputSchema.getJsonObject("properties");
        final boolean allowAdditionalProperties = allowsAdditionalProperties(inputSchema);
        for (Map.Entry<String, JsonValue> entry : arguments.entrySet()) {
            final JsonObject propertySchema = propertySchema(properties, entry.getKey());
            if (propertySchema == null) {
                if (!allowAdditionalProperties) {
                    throw new McpInvalidParamsException(
                            McpMessages.format("TOOL_ARGUMENT_UNSUPPORTED", definition.name(), entry.getKey()));
                }
                continue;
            }
            validateValue(definition.name(), entry.getKey(), propertySchema, entry.getValue());
        }
    }

    /**
     * Only the literal `false` forbids extra arguments. An absent value, `true`, or a schema
     * object all allow them.
     */
    private static boolean allowsAdditionalProperties(JsonObject inputSchema) {
        final JsonValue additionalProperties = inputSchema.get("additionalProperties");
        return additionalProperties == null || additionalProperties != JsonValue.FALSE;
    }

    /**
     * A null expected type or an unrecognized type name accepts any value. For `integer`, trailing
     * zeros are stripped first: 3.0 becomes 3 with scale 0 and passes, 1E+2 has scale -2 and
     * passes, and 2.5 has scale 1 and fails.
     */
    private static boolean matchesType(String expectedType, JsonValue value) {
        if (expectedType == null || value == null) {
            return true;
        }
        return switch (expectedType) {
            case "array" -> value.getValueType() == JsonValue.ValueType.ARRAY;
            case "boolean" -> value == JsonValue.TRUE || value == JsonValue.FALSE;
            case "integer" -> value.getValueType() == JsonValue.ValueType.NUMBER
                    && ((JsonNumber) value).bigDecimalValue().stripTrailingZeros().scale() <= 0;
            case "number" -> value.getValueType() == JsonValue.ValueType.NUMBER;
            case "null" -> value.getValueType() == JsonValue.ValueType.NULL;
            case "object" -> value.getValueType() == JsonValue.ValueType.OBJECT;
            case "string" -> value.getValueType() == JsonValue.ValueType.STRING;
            default -> true;
        };
    }

    /**
     * A property whose schema entry is not a JSON object is treated as undeclared.
     */
    private static JsonObject propertySchema(JsonObject properties, String propertyName) {
        if (properties == null) {
            return null;
        }
        final JsonValue value = properties.get(propertyName);
        return value != null && value.getValueType() == JsonValue.ValueType.OBJECT
                ? properties.getJsonObject(propertyName)
                : null;
    }

    /**
     * An absent or empty enum accepts any value. Otherwise the value must equal one of the listed
     * JSON values; for example, enum `["a","b"]` with `"c"` fails and lists `a, b`.
     */
    private static void validateEnum(String toolName, String propertyName, JsonArray allowedValues, JsonValue value) {
        if (allowedValues == null || allowedValues.isEmpty()) {
            return;
        }
        for (JsonValue allowedValue : allowedValues) {
            if (allowedValue.equals(value)) {
                return;
            }
        }
        throw new McpInvalidParamsException(
                McpMessages.format("TOOL_ARGUMENT_ENUM", toolName, propertyName, allowedValuesText(allowedValues)));
    }

    /**
     * Non-string entries in `required` are skipped. Presence is all that is checked, so an
     * argument with the JSON value null satisfies it.
     */
    private static void validateRequired(String toolName, JsonObject inputSchema, JsonObject arguments) {
        final JsonArray required = inputSchema.getJsonArray("required");
        if (required == null) {
            return;
        }
        for (JsonValue requiredName : required) {
            if (requiredName.getValueType() != JsonValue.ValueType.STRING) {
                continue;
            }
            final String propertyName = ((JsonString) requiredName).getString();
            if (!arguments.containsKey(propertyName)) {
                throw new McpInvalidParamsException(
                        McpMessages.format("TOOL_ARGUMENT_REQUIRED", toolName, propertyName));
            }
        }
    }

    private static void validateValue(String toolName, String propertyName, JsonObject propertySchema, JsonValue value) {
        // `getString` returns null when `type` is not a string, such as an array of types, so such
        // properties skip the type check.
        final String expectedType = propertySchema.getString("type", null);
        if (!matchesType(expectedType, value)) {
            throw new McpInvalidParamsException(
                    McpMessages.format("TOOL_ARGUMENT_TYPE", toolName, propertyName, expectedType));
        }

        validateEnum(toolName, propertyName, propertySchema.getJsonArray("enum"), value);
    }

    /**
     * Strings are listed without quotes and other values as JSON text; `["a", 1, true]` becomes
     * `a, 1, true`.
     */
    private static String allowedValuesText(JsonArray allowedValues) {
        final StringJoiner joiner = new StringJoiner(", ");
        for (JsonValue value : allowedValues) {
            if (value.getValueType() == JsonValue.ValueType.STRING) {
                joiner.add(((JsonString) value).getString());
            } else {
                joiner.add(value.toString());
            }
        }
        return joiner.toString();
    }
}
