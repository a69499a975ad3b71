package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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
                encoded.writeBytes(String.format("%%%02X", b & 0xFF).getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
            }
        }
        return encoded.toString(StandardCharsets.US_ASCII);
    }

    private static final String PATH_CHARACTERS = "-._~!$&'()*+,;=:@/"; //$NON-NLS-1$
}
