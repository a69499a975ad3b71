package oracle.dbtools.ords.mcp;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;

/**
 * Builds JSON objects from JSON text blocks whose {@code %s} placeholders are filled with JSON
 * literals made by the {@code literal} methods.
 */
public final class JsonTextBlocks {

    private JsonTextBlocks() {
    }

    /** Parses a JSON object text. */
    public static JsonObject object(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.readObject();
        }
    }

    /** Fills the template's {@code %s} placeholders with the literals, in order, and parses it. */
    public static JsonObject objectTemplate(String template, String... literals) {
        return object(String.format(template, (Object[]) literals));
    }

    public static JsonObject emptyObject() {
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    /** A JSON string literal, or {@code null}. */
    public static String literal(String value) {
        return value == null ? "null" : Json.createValue(value).toString();
    }

    public static String literal(long value) {
        return Long.toString(value);
    }

    /** The JSON text of a value, or {@code null}. */
    public static String literal(JsonValue value) {
        return value == null ? "null" : value.toString();
    }
}
