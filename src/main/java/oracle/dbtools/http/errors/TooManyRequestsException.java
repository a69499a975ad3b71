/*
 * Status 429 failure. Unlike its siblings, it takes only a cause and a list of reasons.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * Answered with 429 Too Many Requests.
 */
public class TooManyRequestsException extends HttpStatusException {

    public TooManyRequestsException(Throwable cause, List<Reason> reasons) {
        super(429, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
