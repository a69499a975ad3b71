package oracle.dbtools.url.mapping;

/**
 * A request names a target, such as a schema, that is not available.
 */
public class TargetNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public TargetNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
