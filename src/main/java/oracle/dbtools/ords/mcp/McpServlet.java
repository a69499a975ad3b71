/*
 * Serves MCP requests by passing each one to an McpRequestHandler that init builds from services
 * in the shared ApplicationContext. The handler and an unavailability message are kept in atomic
 * references so that request threads see what init stored. A missing context makes init fail
 * outright. An absent or unavailable access policy leaves the handler null and stores a message,
 * which turns each request into a 503. Otherwise a handler is built over all provided McpTool
 * instances.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.protocol.McpRequestHandler;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Servlet responsible for handling Model Context Protocol (MCP) requests.
 */
public class McpServlet extends HttpServlet {

    private static final Logger BOOTSTRAP_LOG = Logger.getLogger(McpServlet.class.getName());
    private static final long serialVersionUID = -1913930317050366454L;

    @Override
    public void destroy() {
    }

    @Override
    public void init() throws ServletException {
        BOOTSTRAP_LOG.fine(McpMessages.from(McpMessages.MCP_INIT_START).toString());

        // The context is read from a servlet context attribute, so that attribute must be set
        // before this servlet initializes; otherwise init throws UnavailableException.
        ApplicationContext application = sharedApplicationContext();
        if (application == null) {
            String message = McpMessages.from(McpMessages.MCP_SHARED_CONTEXT_REQUIRED).toString();
            BOOTSTRAP_LOG.severe(message);
            throw new UnavailableException(message);
        }

        BOOTSTRAP_LOG.fine(McpMessages.from(McpMessages.MCP_INIT_SHARED_CONTEXT).toString());
        // May store null when access is unavailable; in that case configureHandler has already
        // recorded the reason in unavailableMessage.
        handler.set(configureHandler(application));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        McpRequestHandler resolvedHandler = handler.get();
        if (resolvedHandler == null) {
            String message = unavailableMessage.get();
            if (message != null) {
                resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
                return;
            }
            // Reached only when neither a handler nor a message was stored, for example when init
            // failed or has not run.
            throw new UnavailableException(McpMessages.from(McpMessages.MCP_HANDLER_NOT_INITIALIZED).toString());
        }
        resolvedHandler.service(req, resp);
    }

    private ApplicationContext sharedApplicationContext() {
        Object existing = getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        // The instanceof check also rejects a null attribute, so an absent attribute and a wrongly
        // typed one both yield null.
        if (existing instanceof ApplicationContext) {
            return (ApplicationContext) existing;
        }
        return null;
    }

    private McpRequestHandler configureHandler(final ApplicationContext application) {
        Log log = application.services().acquire(Log.class);
        McpAccessPolicy accessPolicy = application.services().acquire(McpAccessPolicy.class);

        if (accessPolicy == null || !accessPolicy.available()) {
            String message = McpMessages.from(McpMessages.MCP_ACCESS_UNAVAILABLE).toString();
            log.warning(message);
            unavailableMessage.set(message);
            return null;
        }

        McpToolRegistry toolRegistry = McpToolRegistry.of(
                application.services().acquireAll(TypeQualifier.provides(McpTool.class), true));
        // Logs how many tools the registry holds, passing the count to the message pattern as a
        // string.
        log.fine(McpMessages.format(McpMessages.MCP_HANDLER_CONFIGURED, Integer.toString(toolRegistry.toolsList().size())));
        return new McpRequestHandler(log, toolRegistry,
                application.services().acquire(ECIDs.class));
    }

    private final AtomicReference<McpRequestHandler> handler = new AtomicReference<>();
    private final AtomicReference<String> unavailableMessage = new AtomicReference<>();
}
