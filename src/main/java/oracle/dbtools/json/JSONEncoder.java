package oracle.dbtools.json;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Escapes text for use inside a JSON string: quotation mark, reverse solidus and the control
 * characters are written as escape sequences; the enclosing quotes are not added.
 */
public final class JSONEncoder {

    private JSONEncoder() {
    }

    public static CharSequence encode(CharSequence value) {
        StringBuilder encoded = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            encode(value.charAt(i), encoded);
        }
        return encoded;
    }

    /**
     * Reads the source to its end.
     *
     * @throws JSONIOExceptionImpl if reading fails
     */
    public static CharSequence encode(Readable value) {
        StringBuilder encoded = new StringBuilder();
        CharBuffer buffer = CharBuffer.allocate(4096);
        try {
            while (value.read(buffer) >= 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    encode(buffer.get(), encoded);
                }
                buffer.clear();
            }
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
        return encoded;
    }

    private static void encode(char c, StringBuilder encoded) {
        switch (c) {
        case '"':
            encoded.append("\\\"");
            break;
        case '\\':
            encoded.append("\\\\");
            break;
        case '\b':
            encoded.append("\\b");
            break;
        case '\f':
            encoded.append("\\f");
            break;
        case '\n':
            encoded.append("\\n");
            break;
        case '\r':
            encoded.append("\\r");
            break;
        case '\t':
            encoded.append("\\t");
            break;
        default:
            if (c < 0x20) {
                encoded.append(String.format("\\u%04x", (int) c));
            } else {
                encoded.append(c);
            }
        }
    }
}
