/*
 * Status 404 failure. The dispatcher throws it when no servlet matches, and the resource handler
 * throws it for a missing resource.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * Answered with 404 Not Found.
 */
public class NotFoundException extends HttpStatusException {

    public NotFoundException(Reason... reasons) {
        super(404, null, reasons);
    }

    public NotFoundException(Throwable cause, Reason... reasons) {
        super(404, cause, reasons);
    }

    public NotFoundException(Throwable cause, List<Reason> reasons) {
        super(404, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
