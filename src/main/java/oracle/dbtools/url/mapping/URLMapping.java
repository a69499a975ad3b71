package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps a request to the target that serves it. A request scope holds the mapping that its
 * request resolved to.
 */
public interface URLMapping {

    /**
     * @return the mapping of the target that the request names below this mapping, or this
     *         mapping when it already names one
     * @throws TargetNotAvailableException when the request names no target that is available
     */
    URLMapping resolve(HttpServletRequest request) throws TargetNotAvailableException;

    /**
     * Passes the request, mapped by this mapping, on to the chain in a request scope that holds
     * this mapping and what its target provides.
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;
}
