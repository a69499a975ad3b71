/*
 * Status 500 failure. The error filter also builds one around any failure that carries no status,
 * and logs it as severe.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * Answered with 500 Internal Server Error.
 */
public class InternalServerException extends HttpStatusException {

    public InternalServerException(Reason... reasons) {
        super(500, null, reasons);
    }

    public InternalServerException(Throwable cause, Reason... reasons) {
        super(500, cause, reasons);
    }

    public InternalServerException(Throwable cause, List<Reason> reasons) {
        super(500, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
