package oracle.dbtools.http.plsql;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells requests for PL/SQL gateway procedures from the others.
 */
public final class PLSQLRequests {

    private PLSQLRequests() {
    }

    /**
     * True when the dispatcher marked the request as a PL/SQL gateway call with
     * {@link #ATTRIBUTE}.
     */
    public static boolean matches(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(ATTRIBUTE));
    }

    public static final String ATTRIBUTE = PLSQLRequests.class.getName();
}
