/*
 * Servlet filter that lets MCP requests through only when access is available and the request
 * authenticates. init finds the shared ApplicationContext in the servlet context, acquires the
 * access policy and the request authenticator from its services, and stores the outcome in one
 * state record. doFilter reads that record on each request. When access is unavailable the filter
 * answers with a 503 and a message. When authentication fails the request ends with the response
 * the authenticator already wrote. On success the authenticated request wrapper is passed down the
 * chain.
 */
package oracle.dbtools.ords.mcp.access;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.ords.mcp.McpMessages;

public class McpAuthenticationFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ApplicationContext applicationContext = sharedApplicationContext(filterConfig.getServletContext());
        if (applicationContext == null) {
            throw new UnavailableException(
                    McpMessages.from("MCP_SHARED_CONTEXT_REQUIRED").toString());
        }
        // Availability is captured once here, and doFilter does not consult the policy again, so
        // later settings changes reach this filter only after it is initialised again.
        state.set(configure(applicationContext));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        AuthenticationState resolved = state.get();
        // Null means init never stored a state, for example because it threw when the shared
        // context was missing.
        if (resolved == null) {
            throw new UnavailableException(
                    McpMessages.from("MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED").toString());
        }
        if (!resolved.available()) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    resolved.unavailableMessage());
            return;
        }

        HttpServletRequest authenticated = resolved.authenticator().authenticate(httpRequest, httpResponse);
        // Null means the authenticator has already sent an error response, so the chain must not
        // run.
        if (authenticated == null) {
            return;
        }
        chain.doFilter(authenticated, httpResponse);
    }

    @Override
    public void destroy() {
    }

    private AuthenticationState configure(ApplicationContext applicationContext) {
        McpAccessPolicy accessPolicy = applicationContext.services().acquire(McpAccessPolicy.class);
        // A missing policy, an unavailable mode and a missing authenticator all end in the same
        // unavailable state and message.
        if (accessPolicy != null && accessPolicy.available()) {
            McpRequestAuthenticator authenticator =
                    applicationContext.services().acquire(McpRequestAuthenticator.class);
            if (authenticator == null) {
                return unavailableState();
            }
            return new AuthenticationState(true, authenticator, null);
        }
        return unavailableState();
    }

    private AuthenticationState unavailableState() {
        return new AuthenticationState(false, null,
                McpMessages.from("MCP_ACCESS_UNAVAILABLE").toString());
    }

    private ApplicationContext sharedApplicationContext(ServletContext context) {
        Object existing = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (existing instanceof ApplicationContext) {
            return (ApplicationContext) existing;
        }
        return null;
    }

    private record AuthenticationState(
            boolean available,
            McpRequestAuthenticator authenticator,
            String unavailableMessage) {
    }

    private final AtomicReference<AuthenticationState> state = new AtomicReference<>();
}
