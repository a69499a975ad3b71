package oracle.dbtools.plugin.api.json;

/**
 * Reports a failure to read or write JSON text. Unchecked, so that writers can be used where no
 * checked exception may be thrown.
 */
public abstract class JSONIOException extends RuntimeException {

    protected JSONIOException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
