/*
 * Serves the realtime websocket path with one endpoint instance per session, each built by the
 * configurator around the servlet context. On open, the endpoint finds the application context
 * stored as a servlet context attribute, asks its message handler factory for this session's
 * handler and registers that handler for text messages. Close and error events are then passed to
 * that same handler.
 */
package oracle.dbtools.websocket;

import javax.servlet.ServletContext;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.websocket.handlers.MessageHandlerBase;
import oracle.dbtools.websocket.handlers.MessageHandlerFactory;

/**
 * The realtime websocket endpoint on /baas-realtime/{alias}: each session gets its text message
 * handler from the application's {@link MessageHandlerFactory}, which is told when the session
 * closes or fails.
 */
public class WSEndpoint extends Endpoint {

    private final ServletContext servletContext;
    /**
     * Set in onOpen and read by onClose and onError; because each session gets its own endpoint
     * instance, the field is never shared between sessions.
     */
    private MessageHandlerBase<String> handler;

    private WSEndpoint(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * The endpoint's configuration for the servlet context whose application serves it.
     */
    public static ServerEndpointConfig config(ServletContext servletContext) {
        // The path is the socket prefix followed by an {alias} template segment; the configurator
        // replaces the container's own instantiation, so every instance carries the servlet
        // context.
        return ServerEndpointConfig.Builder.create(WSEndpoint.class, WSStaticUtils.SOCKET_PREFIX + "{alias}")
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    public <T> T getEndpointInstance(Class<T> endpointClass) {
                        return endpointClass.cast(new WSEndpoint(servletContext));
                    }
                }).build();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onOpen(Session session, EndpointConfig config) {
        ApplicationContext app = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        handler = app.services().acquire(MessageHandlerFactory.class).getHandler(session, config);
        session.addMessageHandler(String.class, handler);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // Null when onOpen failed before the handler was made, so close and error must skip it.
        if (handler != null) {
            handler.onClose(closeReason);
        }
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        if (handler != null) {
            handler.onError(throwable);
        }
    }
}
