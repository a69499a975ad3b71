/*
 * Starts one standalone server over a sample database with two pools, then checks the pool cache
 * and the URL mapping filter against it. The pool test installs a recording OpenTelemetry built
 * from dynamic proxies, so each span name and each span end land in a list. It resets the global
 * instance both before installing it and after the borrow. Each request test builds a synthetic
 * GET request in the application scope and runs it through the mapping filter. Inside the filter
 * chain it copies what the request scope offers into a Seen record, and connection closure is read
 * only after the filter returns.
 */
package oracle.dbtools.jdbc.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.context.propagation.ContextPropagators;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.standalone.StandaloneLauncher;
import oracle.dbtools.stubs.database.SampleDatabase;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingFilter;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J8: connections of the configured pools, each borrow in a span, and the connections that the URL
 * mapping puts in the request scope of a schema's request.
 */
class SchemaConnectionsTest {
    @TempDir
    static Path folder;
    /**
     * Shared by all tests and closed once after them.
     */
    static StandaloneLauncher launcher;
    /**
     * The application-level services of the running launcher; the pool cache and the mapping
     * filter are both acquired from here.
     */
    static Services app;

    @BeforeAll
    static void start() throws Exception {
        SampleDatabase sample = new SampleDatabase(folder, "");
        // Only the default pool gets an admin user, which is why the sales pool has no admin pool
        // and its requests get no admin connection.
        sample.pool("default", "db.adminUser=ADMIN\ndb.adminUser.password=admin\n");
        sample.pool("sales", "");
        // Started only after both pools are written into the folder.
        launcher = StandaloneLauncher.start(folder, 0);
        app = launcher.applicationContext().services();
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    @Test
    void poolsOfTheConfigurationLendConnectionsEachInASpan() throws SQLException {
        JDBCPoolCache cache = app.acquire(JDBCPoolCache.class);
        List<String> names = new ArrayList<>();
        // Pool ids are collected in whatever order the cache yields them, hence the sort before
        // comparing.
        cache.poolLocators().forEach(locator -> names.add(locator.id().pool()));
        assertEquals(List.of("default", "sales"), names.stream().sorted().toList());
        List<String> spans = new ArrayList<>();
        // Reset first because GlobalOpenTelemetry.set refuses to replace an instance that was
        // already set or read.
        GlobalOpenTelemetry.resetForTest();
        GlobalOpenTelemetry.set(recording(spans));
        // Only this borrow runs while the recording instance is installed, so the list should hold
        // exactly one span name followed by its end.
        try (Connection connection = cache.pool(cache.locator("default")).getConnection()) {
            // The pool logs in as the runtime user, not as the admin user configured for the
            // default pool.
            assertEquals("ORDS_PUBLIC_USER", connection.getMetaData().getUserName());
        } finally {
            // Reset in finally so that a failed borrow does not leave the recording instance
            // installed for later tests.
            GlobalOpenTelemetry.resetForTest();
        }
        // Expects exactly one span, named get-connection, and that span ended once.
        assertEquals(List.of("get-connection", "end"), spans);
        assertNull(cache.adminPool(cache.locator("sales")));
    }

    @Test
    void schemaRequestGetsSchemaAndAdminConnections() throws Exception {
        // The path has no pool segment, so the default pool serves it and hr selects the schema;
        // that segment moves from the path info into the context path.
        Seen seen = filter("/hr/emp/7");
        assertEquals("/ords/hr", seen.contextPath);
        assertEquals("/emp/7", seen.pathInfo);
        assertEquals("HR", seen.schema);
        assertEquals("HR", seen.ordsSchema);
        assertEquals("ADMIN", seen.adminUser);
        // Closure is read from the first connection acquired in the chain, after the filter has
        // returned.
        assertTrue(seen.closed, "connections are given back when the request ends");
    }

    @Test
    void poolSegmentChoosesThePool() throws Exception {
        // Here sales is taken as the pool and hr as the schema, so both segments join the context
        // path and only / remains.
        Seen seen = filter("/sales/hr/");
        assertEquals("/ords/sales/hr", seen.contextPath);
        assertEquals("/", seen.pathInfo);
        assertEquals("sales", seen.mapping.id().pool());
        assertNull(seen.adminUser, "the sales pool has no admin user");
    }

    @Test
    void unknownAliasStaysInThePoolScopeWithoutConnection() throws Exception {
        // sign-in matches no schema alias, so only the base path is consumed and the whole path
        // stays as path info.
        Seen seen = filter("/sign-in/");
        assertEquals("/ords", seen.contextPath);
        assertEquals("/sign-in/", seen.pathInfo);
        assertNull(seen.mapping.id().schema());
        assertNull(seen.schema);
        // False because no connection was acquired; filter sets closed only when its list is
        // non-empty.
        assertFalse(seen.closed);
    }

    /** An OpenTelemetry whose spans note their name and their end. */
    private static OpenTelemetry recording(List<String> notes) {
        // The span records end and answers getSpanContext with the invalid context. Default
        // interface methods run their own code, and every other call returns the span itself,
        // which fits the fluent setters.
        Span span = proxy(Span.class, (self, method, args) -> {
            switch (method.getName()) {
            case "end":
                notes.add("end");
                return null;
            case "getSpanContext":
                return SpanContext.getInvalid();
            default:
                return method.isDefault() ? InvocationHandler.invokeDefault(self, method, args) : self;
            }
        });
        // Every builder call except startSpan returns the builder, so any chain of setters ends
        // with startSpan handing out the one shared span.
        SpanBuilder builder = proxy(SpanBuilder.class, (self, method, args) -> "startSpan".equals(method.getName()) ? span : self);
        // The only abstract Tracer method is spanBuilder(name), so args[0] is the span name that
        // gets recorded.
        Tracer tracer = proxy(Tracer.class, (self, method, args) -> {
            notes.add((String) args[0]);
            return builder;
        });
        // Every provider call, whatever the instrumentation name, yields the same tracer.
        TracerProvider provider = proxy(TracerProvider.class, (self, method, args) -> tracer);
        // The tracer provider and no-op propagators are served directly, and other calls fall back
        // to their interface defaults.
        return proxy(OpenTelemetry.class, (self, method, args) -> "getTracerProvider".equals(method.getName()) ? provider
                : "getPropagators".equals(method.getName()) ? ContextPropagators.noop()
                : InvocationHandler.invokeDefault(self, method, args));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Creates a JDK dynamic proxy for just this one interface, loaded by that interface's
        // class loader. The cast keeps the generic type checked.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    private static Seen filter(String path) throws Exception {
        // A GET request for the given path against the launcher's base URL with an empty body,
        // registered with the application services before filtering.
        HttpServletRequest request = ServletRequests.getInstance().services(
                new SyntheticRequest("GET", URI.create(launcher.baseUrl()), path, StreamCopy.emptyStream(), new String[0]),
                app);
        Seen seen = new Seen();
        // Connections are kept outside the chain so that their closed state can be read after
        // doFilter returns, when the request has ended.
        List<Connection> connections = new ArrayList<>();
        app.acquire(URLMappingFilter.class).doFilter(request, HttpResponses.getInstance().response(request),
                (req, resp) -> {
                    HttpServletRequest http = (HttpServletRequest) req;
                    // The request scope is only reachable inside the chain, so every lookup
                    // happens here.
                    Services scope = ServletRequests.getInstance().services(http);
                    seen.contextPath = http.getContextPath();
                    seen.pathInfo = http.getPathInfo();
                    // Cast because the assertions read the pool and schema from the mapping id.
                    seen.mapping = (DatabaseURLMapping) scope.acquire(URLMapping.class);
                    try {
                        // Guarded because unmapped paths such as /sign-in/ give a scope with no
                        // Connection; schema and ordsSchema then stay null.
                        if (scope.canProvide(TypeQualifier.provides(Connection.class))) {
                            Connection connection = scope.acquire(Connection.class);
                            connections.add(connection);
                            seen.schema = connection.getSchema();
                            seen.ordsSchema = scope.acquire(TypeQualifier.named(Connection.class, "ords")).getSchema();
                        }
                        TypeQualifier<Connection> admin = TypeQualifier.named(Connection.class, "admin");
                        // The admin connection is offered only for a pool with an admin user, so
                        // adminUser stays null for sales.
                        if (scope.canProvide(admin)) {
                            seen.adminUser = scope.acquire(admin).getMetaData().getUserName();
                        }
                    } catch (SQLException e) {
                        // The chain lambda cannot throw SQLException, so it is wrapped in an
                        // unchecked exception.
                        throw new IllegalStateException(e);
                    }
                });
        // Only the first connection is checked; with none acquired, closed is false.
        seen.closed = !connections.isEmpty() && connections.get(0).isClosed();
        return seen;
    }

    /**
     * A mutable holder written from inside the chain lambda, which can only capture effectively
     * final references. A null field means the scope did not offer that value.
     */
    private static final class Seen {
        String contextPath;
        String pathInfo;
        DatabaseURLMapping mapping;
        String schema;
        String ordsSchema;
        String adminUser;
        boolean closed;
    }
}
