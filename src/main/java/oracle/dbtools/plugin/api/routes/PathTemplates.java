package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a servlet which of its path templates a request matched.
 */
public interface PathTemplates {

    /**
     * The match that dispatched the request to the servlet; null for a request that the
     * dispatcher did not choose a servlet for.
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
