package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named piece of content, such as a file on the class path, that can be read any number of
 * times.
 */
public interface Resource {

    /**
     * Opens a new stream over the content; the caller closes it.
     *
     * @throws IOException when the content cannot be found or read
     */
    InputStream inputStream() throws IOException;
}
