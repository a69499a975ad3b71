package oracle.dbtools.plugin.api.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A challenge sent in a {@code WWW-Authenticate} header: an authentication scheme and its
 * parameters. {@link #toString()} gives the header value, e.g.
 * {@code Bearer realm="x", error="invalid_token"}.
 */
public final class AuthenticationChallenge {

    private AuthenticationChallenge(String scheme, Map<String, String> parameters) {
        this.scheme = scheme;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public static Builder builder(String scheme) {
        return new Builder(scheme);
    }

    public String scheme() {
        return scheme;
    }

    /**
     * The parameters in the order they were added.
     */
    public Map<String, String> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder(scheme);
        String separator = " ";
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            value.append(separator).append(parameter.getKey()).append("=\"");
            for (char c : parameter.getValue().toCharArray()) {
                if (c == '"' || c == '\\') {
                    value.append('\\');
                }
                value.append(c);
            }
            value.append('"');
            separator = ", ";
        }
        return value.toString();
    }

    private final String scheme;
    private final Map<String, String> parameters;

    /**
     * Builds a challenge; a parameter with a null value is left out.
     */
    public static final class Builder {

        private Builder(String scheme) {
            this.scheme = scheme;
        }

        public Builder realm(String realm) {
            return parameter("realm", realm);
        }

        public Builder parameter(String name, String value) {
            if (value != null) {
                parameters.put(name, value);
            }
            return this;
        }

        /**
         * The error code and its optional description (RFC 6750 section 3).
         */
        public Builder error(String code, String description) {
            parameter("error", code);
            return parameter("error_description", description);
        }

        public AuthenticationChallenge build() {
            return new AuthenticationChallenge(scheme, parameters);
        }

        private final String scheme;
        private final Map<String, String> parameters = new LinkedHashMap<>();
    }
}
