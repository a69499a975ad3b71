package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base class of the servlets that the dispatcher builds per request.
 */
public abstract class HttpServletBase extends HttpServlet {

    private static final long serialVersionUID = 1L;
}
