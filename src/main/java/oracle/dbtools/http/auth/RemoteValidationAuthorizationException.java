package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.UnauthorizedException;

/**
 * A remote service refused the request; answered with 401 and no challenge.
 */
public class RemoteValidationAuthorizationException extends UnauthorizedException {

    public RemoteValidationAuthorizationException() {
        super(null);
    }

    private static final long serialVersionUID = 1L;
}
