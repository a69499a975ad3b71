package oracle.dbtools.json;

import java.io.IOException;

import oracle.dbtools.plugin.api.json.JSONIOException;

/**
 * The {@link JSONIOException} thrown when the stream under a JSON reader or writer fails.
 */
public class JSONIOExceptionImpl extends JSONIOException {

    private JSONIOExceptionImpl(IOException cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * @return an unchecked exception whose cause is the given failure
     */
    public static JSONIOExceptionImpl wrap(IOException e) {
        return new JSONIOExceptionImpl(e);
    }

    private static final long serialVersionUID = 1L;
}
