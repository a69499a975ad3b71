/*
 * Registers three types for dependency injection: the servlet that checks realtime tokens, the
 * factory of each session's message handler, and the keeper of each schema's pulled query
 * registrations.
 */
package oracle.dbtools.websocket;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.websocket.cqn.SchemaMappings;
import oracle.dbtools.websocket.handlers.MessageHandlerFactory;

/**
 * Registers the realtime token check servlet and the websocket message handling.
 */
@Provides
public class WebSocketModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            WSCheckServlet.class,
            MessageHandlerFactory.class,
            SchemaMappings.class,
        });
    }
}
