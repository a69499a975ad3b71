package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers: the program's default encoding (UTF-8), encoding and decoding in it, and
 * truncation to a number of encoded bytes.
 */
public final class Text {
    private Text() {
    }

    public static String defaultEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the longest prefix of the text whose UTF-8 form has at most maxBytes bytes, never
     *         splitting a character
     */
    public static String truncate(CharSequence text, int maxBytes) {
        int bytes = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            int size = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes + size > maxBytes) {
                break;
            }
            bytes += size;
            i += Character.charCount(codePoint);
        }
        return text.subSequence(0, i).toString();
    }
}
