package oracle.dbtools.websocket.handlers;

import jakarta.inject.Inject;

import java.net.URI;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.WSStaticUtils;
import oracle.dbtools.websocket.baas.BAASMessageHandler;
import oracle.dbtools.websocket.cqn.QueryRegistrations;
import oracle.dbtools.websocket.cqn.SchemaMappings;

@Provides(value = MessageHandlerFactory.class)
public class MessageHandlerFactory {

    private final Log log;
    private final SchemaMappings schemaCache;
    private static final String CONFIGURATOR_PATH = "baas-realtime/";


    @Inject
    public MessageHandlerFactory(Log log,
                                 SchemaMappings schemaCache){
        this.schemaCache = schemaCache;
        this.log = log;
    }

    /**
     * Each session gets its own handler, but sessions whose request URIs map to the same lookup
     * URI share one QueryRegistrations.
     */
    public MessageHandlerBase getHandler(Session session, EndpointConfig config) {
        URI requestUri = session.getRequestURI();
        URI mapURI;
        try {
            mapURI = getMappingURI(requestUri);
            log.fine(mapURI.getPath());
        } catch (Exception e) {
            // Any failure building the lookup URI, including a malformed path, fails handler
            // creation unchecked.
            throw new RuntimeException(e);
        }

        final QueryRegistrations regs = schemaCache.getActiveQueries(mapURI);
        return new BAASMessageHandler(session, regs, log);
    }

    /**
     * Builds the URI used to look up the schema mapping.
     * Changes the scheme to http (for ws) or https (otherwise) and uses the
     * decoded path segment extracted from the request URI.
     * @param uri the websocket request URI
     * @return the URI used for the mapping lookup
     * @throws Exception
     */
    private static URI getMappingURI(URI uri) throws Exception{
        String scheme = uri.getScheme();
        String decodedPath = WSStaticUtils.extractAndDecodePathSegment(uri);

        // Only ws maps to http; any other scheme, wss included, maps to https. A URI with no
        // scheme throws here.
        String newScheme = (scheme.equals("ws")) ? "http" : "https";
        // Query and fragment are dropped, so requests differing only in them share one mapping.
        return new URI(newScheme, uri.getAuthority(), decodedPath, null, null);
    }


}
