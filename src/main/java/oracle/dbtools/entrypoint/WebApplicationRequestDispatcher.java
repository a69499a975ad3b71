package oracle.dbtools.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves a request of the web application, one received by
 * {@link WebApplicationRequestEntryPoint} or one made in the program.
 */
@Provides
public class WebApplicationRequestDispatcher {

    @Inject
    WebApplicationRequestDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * @param config the configuration of the servlet the request came through
     */
    public void service(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        dispatcher.dispatch(config, request, response);
    }

    private final Dispatcher dispatcher;
}
