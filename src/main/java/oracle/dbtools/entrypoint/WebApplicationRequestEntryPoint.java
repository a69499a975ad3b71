package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * The servlet for all paths of the web application: hands each request to the application's
 * {@link WebApplicationRequestDispatcher}.
 */
public class WebApplicationRequestEntryPoint extends HttpServlet {

    /**
     * Takes the dispatcher from the {@link ApplicationContext} that {@link WebApplicationEntryPoint}
     * published in the servlet context.
     */
    @Override
    public void init() throws ServletException {
        ApplicationContext app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (app == null) {
            throw new ServletException("The web application has not started");
        }
        dispatcher = app.services().acquire(WebApplicationRequestDispatcher.class);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        dispatcher.service(getServletConfig(), request, response);
    }

    private transient WebApplicationRequestDispatcher dispatcher;

    private static final long serialVersionUID = 1L;
}
