/*
 * Status 400 failure with an optional cause and reasons given as an array or a list. Each
 * constructor fixes the status.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * Answered with 400 Bad Request.
 */
public class BadRequestException extends HttpStatusException {

    public BadRequestException(Reason... reasons) {
        super(400, null, reasons);
    }

    public BadRequestException(Throwable cause, Reason... reasons) {
        super(400, cause, reasons);
    }

    public BadRequestException(Throwable cause, List<Reason> reasons) {
        super(400, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
