package oracle.dbtools.oauth.jwt.common;

/**
 * A token that is not a well-formed signed JWT: wrong number of parts, undecodable parts, or an
 * unsupported algorithm.
 */
public class InvalidJWTException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidJWTException(String message) {
        super(message);
    }

    public InvalidJWTException(String message, Throwable cause) {
        super(message, cause);
    }
}
