package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Percent-encoding of URL parts in UTF-8.
 */
public final class URLEncoding {

    private URLEncoding() {
    }

    /**
     * Decodes percent escapes and '+' as a space.
     *
     * @throws IllegalArgumentException when an escape is malformed
     */
    public static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * The decoded parameters of a query string, in their order; a name without '=' has the value "".
     *
     * @param queryString the query string, or null
     */
    public static Map<String, List<String>> decodeQuery(String queryString) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        for (String pair : queryString == null ? new String[0] : queryString.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                parameters.computeIfAbsent(decode(equals < 0 ? pair : pair.substring(0, equals)), name -> new ArrayList<>())
                        .add(equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return parameters;
    }

    /**
     * Encodes a path: every character but the unreserved ones, the sub-delimiters, ':', '@' and
     * '/' is percent-encoded.
     */
    public static String encodePath(String path) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (b >= 0 && (Character.isLetterOrDigit(c) || PATH_CHARACTERS.indexOf(c) >= 0)) {
                encoded.write(b);
            } else {
                encoded.writeBytes(String.format("%%%02X", b & 0xFF).getBytes(StandardCharsets.US_ASCII));
            }
        }
        return encoded.toString(StandardCharsets.US_ASCII);
    }

    private static final String PATH_CHARACTERS = "-._~!$&'()*+,;=:@/";
}
