package oracle.dbtools.common.headers;

/**
 * The quoted-string form of an HTTP header parameter value (RFC 9110): the text in double quotes,
 * with {@code "} and {@code \} escaped by a backslash.
 */
public final class QuotedStringValue {

    private QuotedStringValue() {
    }

    public static String encode(String value) {
        StringBuilder quoted = new StringBuilder(value.length() + 2).append('"');
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
