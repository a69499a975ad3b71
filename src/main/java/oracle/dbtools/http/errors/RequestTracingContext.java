/*
 * Immutable snapshot of a request's ECID, method and URI, taken when the dispatcher builds the
 * request scope. Later changes to the request do not reach it.
 */
package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * What identifies a request in the log and in its error responses: its ECID, method and path.
 */
public final class RequestTracingContext {

    private RequestTracingContext(ECID ecid, String method, String path) {
        this.ecid = ecid;
        this.method = method;
        this.path = path;
    }

    public static RequestTracingContext from(HttpServletRequest request, ECID ecid) {
        // The path is the request URI, which in the servlet API excludes the query string.
        return new RequestTracingContext(ecid, request.getMethod(), request.getRequestURI());
    }

    public ECID ecid() {
        return ecid;
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    @Override
    public String toString() {
        // Example: a GET on /x gives "GET /x [" followed by the ECID's own text and "]".
        return method + " " + path + " [" + ecid + "]";
    }

    private final ECID ecid;
    private final String method;
    private final String path;
}
