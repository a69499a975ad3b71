package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One named claim of a JWT payload.
 */
public final class JWTClaim {

    private final String name;
    private final JsonValue value;

    public JWTClaim(String name, JsonValue value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    public JsonValue value() {
        return value;
    }

    /**
     * @throws InvalidJWTClaimsException when the claim is not a string
     */
    public String getStringValue() throws InvalidJWTClaimsException {
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new InvalidJWTClaimsException("Claim " + name + " is not a string");
        }
        return ((JsonString) value).getString();
    }

    /**
     * The claim as a list of strings: the items of an array of strings, or the words of a string
     * separated by spaces or commas.
     * @throws InvalidJWTClaimsException when the claim is neither
     */
    public List<String> getStringValues() throws InvalidJWTClaimsException {
        List<String> values = new ArrayList<>();
        if (value.getValueType() == JsonValue.ValueType.ARRAY) {
            for (JsonValue item : value.asJsonArray()) {
                if (item.getValueType() != JsonValue.ValueType.STRING) {
                    throw new InvalidJWTClaimsException("Claim " + name + " holds a value that is not a string");
                }
                values.add(((JsonString) item).getString());
            }
            return values;
        }
        for (String word : getStringValue().split("[\\s,]+")) {
            if (!word.isEmpty()) {
                values.add(word);
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }

    /**
     * A claim that is missing, of the wrong type, or has a value the token's checks refuse.
     */
    public static class InvalidJWTClaimsException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidJWTClaimsException(String message) {
            super(message);
        }
    }
}
