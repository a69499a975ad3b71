package oracle.dbtools.signin;

import java.io.IOException;

/**
 * Refuses a generate-access-token command; the message tells why.
 */
public class GenerateAccessTokenException extends IOException {

    public GenerateAccessTokenException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
