package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class StreamCopy {

    private StreamCopy() {
    }

    /**
     * A stream with nothing in it.
     */
    public static InputStream emptyStream() {
        return InputStream.nullInputStream();
    }

    /**
     * Copies all of the input to the output and closes the input; the output stays open.
     *
     * @return the number of bytes copied
     */
    public static long drain(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            return input.transferTo(out);
        }
    }
}
