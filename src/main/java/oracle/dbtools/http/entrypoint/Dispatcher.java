package oracle.dbtools.http.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Serves a request: makes its request scope (a child of the application scope holding its
 * {@link RequestTracingContext} and {@link ECID}), runs the {@code @Provides} {@link HttpFilter}s
 * in priority order, then chooses the servlet, authorizes the request, and has a servlet built in
 * the request scope serve it. A filter may narrow the request scope for the rest of the chain by
 * passing on {@code ServletRequests.getInstance().services(request, narrower)}; the servlet is
 * built in the scope the request carries when the chain ends.
 */
@Provides
public class Dispatcher {

    @Inject
    Dispatcher(Services services, ECIDs ecids, DispatchableServletsChooser chooser) {
        this.services = services;
        this.ecids = ecids;
        this.chooser = chooser;
    }

    public void dispatch(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest received = request.getServletContext() == null
                ? withContext(request, config.getServletContext())
                : request;
        ECID ecid = ecids.ecid(received);
        try (Services scope = services.modify()
                .set(ECID.class, ecid)
                .set(RequestTracingContext.class, RequestTracingContext.from(received, ecid))
                .build("Request Scope")) {
            List<HttpFilter> filters = new ArrayList<>();
            for (HttpFilter filter : scope.acquireAll(TypeQualifier.provides(HttpFilter.class), true)) {
                filters.add(filter);
            }
            new Chain(config, filters, 0).doFilter(ServletRequests.getInstance().services(received, scope), response);
        }
    }

    private void serve(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
        if (chosen.dispatcher() == null) {
            throw new NotFoundException(Reason.reason("path", new TranslatableMessage(Dispatcher.class,
                    "NO_SERVLET", "No resource is at {0}", request.getRequestURI())));
        }
        HttpServletRequest dispatched = (HttpServletRequest) chosen.request();
        Services scope = ServletRequests.getInstance().services(dispatched);
        RequestAuthorization authorization = scope.acquire(RequestAuthorization.class);
        dispatched = authorization.addConstraint(dispatched, authorization.authorizationConstraint(dispatched));
        dispatched = authorization.authorize(dispatched, response);
        Servlet servlet = scope.acquire(chosen.dispatcher());
        servlet.init(config);
        try {
            servlet.service(dispatched, response);
        } finally {
            servlet.destroy();
        }
    }

    /**
     * A request made in the program has no servlet context of its own.
     */
    private static HttpServletRequest withContext(HttpServletRequest request, ServletContext context) {
        return new HttpServletRequestWrapper(request) {

            @Override
            public ServletContext getServletContext() {
                return context;
            }
        };
    }

    private final Services services;
    private final ECIDs ecids;
    private final DispatchableServletsChooser chooser;

    /**
     * Runs the filters from the given one on, then serves the request.
     */
    private final class Chain implements FilterChain {

        Chain(ServletConfig config, List<HttpFilter> filters, int next) {
            this.config = config;
            this.filters = filters;
            this.next = next;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (next < filters.size()) {
                filters.get(next).doFilter(request, response, new Chain(config, filters, next + 1));
            } else {
                serve(config, (HttpServletRequest) request, (HttpServletResponse) response);
            }
        }

        private final ServletConfig config;
        private final List<HttpFilter> filters;
        private final int next;
    }
}
