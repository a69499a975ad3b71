package oracle.dbtools.oauth.jwt.profile.common;

/**
 * The schema has no JWT profile, or its database has no JWT profile metadata.
 */
public class JWTProfileNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public JWTProfileNotAvailableException() {
        super("No JWT profile is available");
    }
}
