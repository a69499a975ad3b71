package oracle.dbtools.auth;

/**
 * The outcome of an authentication: the user, when the credentials were valid.
 */
public final class AuthenticationResult {

    private AuthenticationResult(String user) {
        this.user = user;
    }

    public static AuthenticationResult valid(String user) {
        return new AuthenticationResult(user);
    }

    public static AuthenticationResult invalid() {
        return INVALID;
    }

    public boolean isValid() {
        return user != null;
    }

    /**
     * @return the authenticated user, {@code null} when not valid
     */
    public String user() {
        return user;
    }

    private static final AuthenticationResult INVALID = new AuthenticationResult(null);
    private final String user;
}
