package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A piece of content found by its path, such as a file on the class path.
 */
public interface Resource {

    /**
     * @return a new stream over the content, to be closed by the caller
     * @throws IOException if the content cannot be opened
     */
    InputStream inputStream() throws IOException;
}
