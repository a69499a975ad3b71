package oracle.dbtools.auth.jwt;

/**
 * A token used outside its time window: expired, not yet valid, or with a time claim that is not
 * a number.
 */
public class InvalidTimeValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidTimeValueException(String message) {
        super(message);
    }
}
