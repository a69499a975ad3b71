package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Services;

/**
 * Ties a request to its request scope.
 */
public final class ServletRequests {

    private ServletRequests() {
    }

    public static ServletRequests getInstance() {
        return INSTANCE;
    }

    /**
     * The request scope of the request.
     *
     * @throws DependencyInjectionException when the request has none
     */
    public Services services(ServletRequest request) {
        Object services = request.getAttribute(SERVICES_ATTRIBUTE);
        if (services == null) {
            throw new DependencyInjectionException("No request scope");
        }
        return (Services) services;
    }

    /**
     * The request tied to the given request scope.
     */
    public HttpServletRequest services(HttpServletRequest request, Services services) {
        return HttpRequests.getInstance().modify(request).addAttribute(SERVICES_ATTRIBUTE, services).build();
    }

    private static final String SERVICES_ATTRIBUTE = Services.class.getName();
    private static final ServletRequests INSTANCE = new ServletRequests();
}
