package oracle.dbtools.oauth.jwt.common;

/**
 * The JWK set needed to check a token's signature cannot be had, or holds no usable key for it.
 */
public class InvalidJWKStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidJWKStateException(String message) {
        super(message);
    }

    public InvalidJWKStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
