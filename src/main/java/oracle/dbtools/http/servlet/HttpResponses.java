package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes responses.
 */
public final class HttpResponses {

    private HttpResponses() {
    }

    public static HttpResponses getInstance() {
        return INSTANCE;
    }

    /**
     * A response that keeps its status, headers and body in memory.
     */
    public SyntheticHttpResponse response(HttpServletRequest request) {
        return new SyntheticHttpResponse();
    }

    private static final HttpResponses INSTANCE = new HttpResponses();
}
