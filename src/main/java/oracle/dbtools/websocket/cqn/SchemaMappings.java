package oracle.dbtools.websocket.cqn;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.WSStaticUtils;

/**
 * Keeps the query registrations of each schema that realtime clients use. The schema alias is the
 * path of the mapping URI below the context path, e.g. http://host/ords/hr gives "hr". A schema's
 * registrations are dropped once its last query is unregistered, and all of them when the
 * application shuts down. The servlet context is absent where no web application runs, as in a
 * command.
 */
@Provides
public class SchemaMappings implements ApplicationLifeCycle {

    private final Log log;
    private final JDBCDataSource dataSource;
    private final ServletContext servletContext;
    private final CQNPullRegistration registrar;
    private final Map<String, QueryRegistrations> registrations = new ConcurrentHashMap<>();

    @Inject
    SchemaMappings(Log log, JDBCDataSource dataSource, @Optional ServletContext servletContext) {
        this.log = log;
        this.dataSource = dataSource;
        this.servletContext = servletContext;
        this.registrar = new CQNPullRegistration(log, PULL_INTERVAL_MILLIS);
    }

    public QueryRegistrations getActiveQueries(URI mapURI) {
        String path = WSStaticUtils.stripLeadingContextPath(mapURI.getRawPath(), servletContext.getContextPath());
        String alias = WSStaticUtils.urlDecode(path.replaceAll("^/+|/+$", ""));
        return registrations.computeIfAbsent(alias,
                schema -> new QueryRegistrations(schema, dataSource, log, registrar, this::dropIfEmpty));
    }

    @Override
    public void startup(ApplicationContext context) {
    }

    @Override
    public void shutdown(ApplicationContext context) {
        registrations.values().forEach(QueryRegistrations::cleanUp);
        registrations.clear();
        registrar.shutdown();
    }

    private void dropIfEmpty(String schema) {
        registrations.computeIfPresent(schema, (key, regs) -> regs.isEmpty() ? null : regs);
    }

    private static final long PULL_INTERVAL_MILLIS = 1000;
}
