/*
 * Base of the status failures. It holds a fixed HTTP status and an unmodifiable copy of its
 * reasons, and it builds its exception message from those reasons.
 */
package oracle.dbtools.http.errors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A failure that the dispatcher answers with an HTTP status and the reasons in the body.
 */
public abstract class HttpStatusException extends RuntimeException {

    protected HttpStatusException(int status, Throwable cause, List<Reason> reasons) {
        super(message(status, reasons), cause);
        this.status = status;
        // List.copyOf fails with NullPointerException on a null reason. A null list becomes empty.
        this.reasons = reasons == null ? Collections.emptyList() : List.copyOf(reasons);
    }

    protected HttpStatusException(int status, Throwable cause, Reason... reasons) {
        // A null array is passed on as a null list.
        this(status, cause, reasons == null ? null : Arrays.asList(reasons));
    }

    public int status() {
        return status;
    }

    public List<Reason> reasons() {
        return reasons;
    }

    /**
     * Example: two reasons give their texts joined by "; ". No reasons give the bare status, such
     * as "404".
     */
    private static String message(int status, List<Reason> reasons) {
        if (reasons == null || reasons.isEmpty()) {
            return Integer.toString(status);
        }
        return reasons.stream().map(Reason::toString).collect(Collectors.joining("; "));
    }

    private final int status;
    private final List<Reason> reasons;

    private static final long serialVersionUID = 1L;
}
