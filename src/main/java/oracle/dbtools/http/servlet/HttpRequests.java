package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes and modifies requests.
 */
@Provides
public class HttpRequests {

    HttpRequests() {
    }

    public static HttpRequests getInstance() {
        return INSTANCE;
    }

    public HttpServletRequestBuilder modify(HttpServletRequest request) {
        return new HttpServletRequestBuilder(request);
    }

    /**
     * A GET request made in the program.
     *
     * @param base    the base of the request: scheme, host, port and context path
     * @param path    the path (and query) below the base
     * @param headers header names and values, in turn
     */
    public HttpServletRequest get(URI base, String path, String[] headers) {
        return new SyntheticRequest("GET", base, path, StreamCopy.emptyStream(), headers);
    }

    /**
     * A response that keeps what is written to it, for a request made in the program.
     */
    public SyntheticHttpResponse response(HttpServletRequest request) {
        return HttpResponses.getInstance().response(request);
    }

    private static final HttpRequests INSTANCE = new HttpRequests();
}
