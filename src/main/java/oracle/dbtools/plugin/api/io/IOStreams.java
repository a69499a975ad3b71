package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Reads, converts and copies streams.
 */
public interface IOStreams {

    byte[] asByteArray(InputStream is) throws IOException;

    InputStream asInputStream(byte[] bytes);

    /**
     * The UTF-8 bytes of the text; the empty stream for null.
     */
    InputStream asInputStream(CharSequence cs) throws IOException;

    String asString(InputStream is) throws IOException;

    String asString(Readable r) throws IOException;

    /**
     * @return the number of bytes copied, -1 when either stream is null
     */
    long copy(InputStream is, OutputStream os) throws IOException;

    /**
     * @return the number of characters copied
     */
    long copy(Readable source, Appendable destination) throws IOException;

    long copy(ReadableByteChannel source, WritableByteChannel destination) throws IOException;

    InputStream emptyStream();

    boolean isEmptyStream(InputStream stream);

    /**
     * A view of the stream whose close does nothing.
     */
    InputStream uncloseable(InputStream in);
}
