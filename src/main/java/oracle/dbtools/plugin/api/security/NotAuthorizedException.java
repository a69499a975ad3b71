package oracle.dbtools.plugin.api.security;

/**
 * The principal of a request does not satisfy the named constraint.
 */
public class NotAuthorizedException extends Exception {

    public NotAuthorizedException(String constraint) {
        super(constraint);
    }

    private static final long serialVersionUID = 1L;
}
