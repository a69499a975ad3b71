package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers by which a servlet tells the rest of the program about its outcome. FORWARD
 * carries the URI of the resource that a request created, such as a started job.
 */
public enum InternalHeaders {
    FORWARD("X-Internal-Forward");

    InternalHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String headerName() {
        return headerName;
    }

    public void set(HttpServletResponse response, String value) {
        response.setHeader(headerName, value);
    }

    private final String headerName;
}
