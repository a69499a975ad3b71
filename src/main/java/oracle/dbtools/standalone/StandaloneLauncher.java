package oracle.dbtools.standalone;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.FilterMapping;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.servlet.RuntimeEnvironment;
import oracle.dbtools.ords.mcp.McpServlet;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpAuthenticationFilter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.signin.GenerateAccessToken;
import oracle.dbtools.signin.GenerateAccessTokenException;
import oracle.dbtools.websocket.WSEndpoint;
import oracle.dbtools.websocket.WSEntryFilter;
import oracle.dbtools.websocket.WSStaticUtils;

/**
 * Runs the program standalone: reads a configuration folder and serves the web application with
 * Jetty, or runs one of its commands.
 *
 * <pre>
 * serve --config &lt;folder&gt; [--port &lt;port&gt;]
 * generate-access-token --config &lt;folder&gt; --pool &lt;pool&gt; --pdb-name &lt;pdb&gt; --database-user &lt;user&gt; --base-url &lt;url&gt; --redirect-path &lt;path&gt;
 * </pre>
 */
public final class StandaloneLauncher implements Closeable {

    private StandaloneLauncher(Server server, ServerConnector connector, String contextPath,
            SharedApplicationContextReference reference) {
        this.server = server;
        this.connector = connector;
        this.contextPath = contextPath;
        this.reference = reference;
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        String command = arguments.isEmpty() || arguments.get(0).startsWith("--") ? "serve" : arguments.remove(0);
        Path config = Paths.get(option(arguments, "config", "stubs/config"));
        switch (command) {
        case "serve": {
            String port = option(arguments, "port", null);
            StandaloneLauncher launcher = start(config, port == null ? -1 : Integer.parseInt(port));
            Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
            System.out.println("Serving " + launcher.baseUrl());
            launcher.server.join();
            break;
        }
        case "generate-access-token":
            System.exit(generateAccessToken(config, arguments, System.out, System.err));
            break;
        default:
            System.err.println("Unknown command: " + command);
            System.exit(2);
        }
    }

    /**
     * Starts the server on the configuration folder.
     *
     * @param port the port to listen on; 0 takes a free port, and a negative port the
     *             {@code standalone.http.port} setting (8080 by default)
     */
    public static StandaloneLauncher start(Path configFolder, int port) throws Exception {
        ConfigurationContext conf = ConfigurationContext.builder().folder(configFolder).build();
        SecureConfiguration global = conf.globalSettings();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Form bodies are request parameters of POST alone, as the servlet specification has it
        connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setFormEncodedMethods("POST");
        connector.setHost(global.get("standalone.http.host", "127.0.0.1"));
        connector.setPort(port >= 0 ? port : Integer.parseInt(global.get("standalone.http.port", "8080")));
        server.addConnector(connector);

        String contextPath = global.get("standalone.context.path", "/ords");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath);

        SharedApplicationContextReference reference = new SharedApplicationContextReference();
        SystemState system = SystemState.getInstance();
        EntryPointSink sink = EntryPointSink.using(system);
        Log log = new LogPipe(system.clock(), sink);
        Services explicit = Services.builder()
                .set(SharedApplicationContextReference.class, reference)
                .set(ConfigurationContext.class, conf)
                .set(SystemState.class, system)
                .set(LogSink.class, sink)
                .set(LogMessage.Sink.class, sink)
                .set(Log.class, log)
                .build("Standalone Instances");
        context.setAttribute(ApplicationContext.INJECTABLE_INSTANCES, explicit);
        context.addEventListener(new WebApplicationEntryPoint());
        mountRequestEntryPoint(context);
        addRealtime(context);

        List<Handler> handlers = new ArrayList<>();
        handlers.add(wellKnown(log, context));
        handlers.add(context.get());
        ServletContextHandler mcp = mcpContext(conf, reference);
        if (mcp != null) {
            handlers.add(mcp.get());
        }
        server.setHandler(new Handler.Sequence(handlers));
        server.start();
        return new StandaloneLauncher(server, connector, contextPath, reference);
    }

    /**
     * The MCP context at {@code /mcp} when {@code feature.mcp} is true: {@link McpServlet} behind
     * {@link McpAuthenticationFilter}, given the application context that the web application
     * publishes, before their init runs.
     */
    private static ServletContextHandler mcpContext(ConfigurationContext conf, SharedApplicationContextReference reference) throws IOException {
        if (!McpSettings.featureEnabled(conf)) {
            return null;
        }
        ServletContextHandler mcp = new ServletContextHandler();
        mcp.setContextPath(McpSettings.MCP_CONTEXT_PATH);
        mcp.setAllowNullPathInfo(true);
        mcp.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                event.getServletContext().setAttribute(ApplicationContext.APPLICATION_CONTEXT, reference.get());
            }
        });
        mcp.addFilter(McpAuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        mcp.addServlet(McpServlet.class, "/*");
        return mcp;
    }

    /**
     * Maps the request entry point on all paths, in a context that is standalone.
     */
    private static void mountRequestEntryPoint(ServletContextHandler context) {
        context.setAttribute(RuntimeEnvironment.STANDALONE_ATTRIBUTE, Boolean.TRUE);
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
    }

    /**
     * Serves the OAuth well-known documents of the web application, in front of it.
     */
    private static Handler wellKnown(Log log, ServletContextHandler context) {
        return new WellKnownHandler(log, context);
    }

    /**
     * The realtime websocket endpoint on {@code /baas-realtime/{alias}}, with {@link WSEntryFilter}
     * in front of it (ahead of the websocket upgrade filter).
     */
    private static void addRealtime(ServletContextHandler context) {
        JavaxWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            container.addEndpoint(WSEndpoint.config(servletContext));
            FilterHolder filter = new FilterHolder(WSEntryFilter.class);
            filter.setName(WSEntryFilter.class.getName());
            FilterMapping mapping = new FilterMapping();
            mapping.setFilterName(filter.getName());
            mapping.setPathSpec(WSStaticUtils.SOCKET_PREFIX + "*");
            context.getServletHandler().prependFilter(filter);
            context.getServletHandler().prependFilterMapping(mapping);
        });
    }

    /**
     * Runs {@code generate-access-token --pool P --pdb-name N --database-user U --base-url B --redirect-path R}:
     * prints the token's JSON line on {@code out}, or why it refuses on {@code err}.
     *
     * @return the exit status: 0 when a token was printed, 1 when refused
     */
    static int generateAccessToken(Path config, List<String> arguments, PrintStream out, PrintStream err) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (String key : List.of("pool", "pdb-name", "database-user", "base-url", "redirect-path")) {
            String value = option(arguments, key, null);
            if (value != null) {
                values.put(key, value);
            }
        }
        SystemState system = SystemState.getInstance();
        Services.Builder services = ApplicationContext.using(StandaloneLauncher.class.getClassLoader())
                .set(SystemState.class, system)
                .set(Log.class, new LogPipe(system.clock(), EntryPointSink.using(system)))
                .set(TypeQualifier.named(Appendable.class, "stdout"), out);
        try (ApplicationContext app = new ApplicationContext(ConfigurationContext.builder().folder(config).build(), services)) {
            app.services().acquire(GenerateAccessToken.class).execute(values);
            return 0;
        } catch (GenerateAccessTokenException e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    public int port() {
        return connector.getLocalPort();
    }

    /**
     * The address of the web application, such as {@code http://127.0.0.1:8080/ords}.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + contextPath;
    }

    public ApplicationContext applicationContext() {
        return reference.get();
    }

    /**
     * Stops the server, which closes the application context.
     */
    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String option(List<String> arguments, String name, String defaultValue) {
        int index = arguments.indexOf("--" + name);
        if (index < 0 || index + 1 >= arguments.size()) {
            return defaultValue;
        }
        arguments.remove(index);
        return arguments.remove(index);
    }

    private final Server server;
    private final ServerConnector connector;
    private final String contextPath;
    private final SharedApplicationContextReference reference;
}
