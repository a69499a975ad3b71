/*
 * Builds and owns the application-scope dependency-injection container, either from a
 * configuration context and a service builder, or from a web embedding whose servlet-context
 * attributes may supply explicit service types and instances. The static web entry assembles the
 * builder in a fixed order: service set, system state, log sinks, context path, servlet context,
 * configuration context and modules. It then hands the builder to the constructors. The private
 * constructor picks a log, wraps the global settings, injects locale and setting values, builds
 * the scope and starts each ApplicationLifeCycle. close() shuts the lifecycles down in reverse
 * order before closing the scope.
 */
package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SensitiveCredentials;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

public class ApplicationContext implements Closeable {

    /**
     * Built once in the constructor and assigned before any lifecycle starts, so lifecycles can
     * call services() from startup.
     */
    private final Services services;

    public ApplicationContext(ConfigurationContext configurationContext, Services.Builder services) {
        // Arguments run left to right, so log and conf read the builder before
        // withConfigurationContext adds the folder or URI, the wallet, the context and the secrets
        // folder. An IOException from global settings in REMOTE or OCI state surfaces here as
        // IllegalStateException.
        this(conf(log(services), configurationContext), withConfigurationContext(configurationContext, services));
    }

    /**
     * Tries in turn an explicit Log, then a LogSink that is an EntryPointSink, then a SystemState,
     * and falls back to FallbackLog when none applies.
     */
    private static Log log(Services.Builder services) {
        {
            InstanceProvider<Log> selected = services.select(Log.class);
            if (selected.isAvailable()) {
                return selected.get();
            }
        }

        {
            InstanceProvider<LogSink> selected = services.select(LogSink.class);
            if (selected.isAvailable()) {
                LogSink sink = selected.get();
                // A LogSink of any other type is skipped and the SystemState branch is tried,
                // because only an EntryPointSink supplies the clock the LogPipe needs.
                if (sink instanceof EntryPointSink) {
                    EntryPointSink logSink = (EntryPointSink) sink;
                    return new LogPipe(logSink.context().clock(), logSink);
                }
            }
        }

        {
            InstanceProvider<SystemState> selected = services.select(SystemState.class);
            if (selected.isAvailable()) {
                EntryPointSink logSink = EntryPointSink.using(selected.get());
                return new LogPipe(logSink.context().clock(), logSink);
            }
        }

        return FallbackLog.log();
    }

    /**
     * Qualifier under which the LOCAL or LEGACY configuration folder is registered;
     * package-visible so other code in this package can select it.
     */
    static final TypeQualifier<Path> NAMED_CONFIGURATION_FOLDER = TypeQualifier.named(Path.class, "conf-folder"); //$NON-NLS-1$

    /**
     * Builds the application scope and starts every registered {@link ApplicationLifeCycle}.
     *
     * @param conf      configuration
     * @param services  services to build the application scope from
     */
    private ApplicationContext(SecureConfiguration conf, Services.Builder services) {
        // Chosen again from the final builder; the settings use it to report problems while
        // reading the secure configuration.
        Log log = log(services);
        ConfigurationSettings settings = new ConfigurationSettings(log, conf);

        // The JVM default locale at the moment of construction, not one read from configuration.
        services.set(Locale.class, Locale.getDefault());
        services.set(LocalePreference.class, oracle.dbtools.common.locale.LocalePreference.DEFAULT);

        // The builder returned by inject is the one built below, while discoverSecretSettings is
        // given the original reference.
        Services.Builder withConfigurationSettingValues = settings.inject(services);

        SensitiveCredentials.discoverSecretSettings(services);

        this.services = withConfigurationSettingValues.build("Application Scope");

        // Lifecycles start in the order acquireAll yields them, and each receives this context.
        Iterable<ApplicationLifeCycle> lifeCycles = this.services.acquireAll(APPLICATION_LIFECYCLE, true);
        for (ApplicationLifeCycle lifeCycle : lifeCycles) {
            lifeCycle.startup(this);
        }
    }

    /**
     * Cleans up what was created in the constructor by closing it.
     */
    public void close() throws IOException {
        // Lifecycles are copied into a list so they can be walked backwards; a lifecycle started
        // after another is shut down before it, provided acquireAll yields the same order as at
        // startup.
        List<ApplicationLifeCycle> all = new ArrayList<>();
        Iterable<ApplicationLifeCycle> lifeCycles = services.acquireAll(APPLICATION_LIFECYCLE, true);
        Iterables.add(all, lifeCycles);

        ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size());
        while (iter.hasPrevious()) {
            ApplicationLifeCycle lifeCycle = iter.previous();
            lifeCycle.shutdown(this);
        }

        // Runs only after every shutdown returns; an exception from a shutdown leaves the scope
        // unclosed.
        services.close();
    }

    public Services services() {
        return services;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApplicationContext [services="); //$NON-NLS-1$
        builder.append(services);
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }

    /**
     * Service types come from ServiceSet.load on the given class loader.
     */
    public static Services.Builder using(final ClassLoader classLoader) {
        ServiceSet found = ServiceSet.load(classLoader);
        return Services.builder().services(found);
    }

    /**
     * Embedded-web path: the order matters because later steps select what earlier ones
     * registered, and modules see everything set before them.
     */
    public static ApplicationContext using(WebEmbedContext embed,
                                           TypeReflections discoveredServices,
                                           Iterable<DependencyInjectionModule> discoveredModules) throws IOException {
        ServletContext context = embed.servletContext();
        Services.Builder services = services(embed, discoveredServices);

        // Fixes the log level at INFO for the embedded application.
        services.set(Level.class, Level.INFO);

        SystemState system = system(embed);
        services.set(SystemState.class, system);

        // Without explicit instances, a sink built from the system state injects itself. With
        // them, providers holding several values are added one by one, and single-valued ones are
        // set.
        Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
        if (explicitInstances == null) {
            EntryPointSink sink = EntryPointSink.using(system);
            sink.inject(services);
        } else {
            for (Map.Entry<TypeQualifier<? >, InstanceProvider<? >> entry : explicitInstances.entries()) {
                TypeQualifier<?> typeQualifier = entry.getKey();
                InstanceProvider<?> provider = entry.getValue();
                if (provider.hasMultiple()) {
                    for (Object injectable : provider) {
                        services.add(typeQualifier, injectable);
                    }
                } else {
                    Object injectable = provider.get();
                    services.set(typeQualifier, injectable);
                }
            }
            // Runs after the explicit instances are copied, so an embedder-supplied LogSink wins
            // over the default one.
            injectEntryPointLogSinkIfMissing(services, system);
        }

        ContextPath contextPath = ContextPaths.instance().contextPath(context);
        services.set(ContextPath.class, contextPath);

        services.set(ServletContext.class, context);

        // Resolved before the modules run, but registered in the builder only by the public
        // constructor, after every module has configured the scope.
        ConfigurationContext conf = configurationContext(embed);
        // Each module is registered as a DependencyInjectionModule and its types are added before
        // configureApplicationScope runs, in discovery order.
        for (DependencyInjectionModule module : discoveredModules) {
            services.add(DependencyInjectionModule.class, module);
            services.add(module.types());
            module.configureApplicationScope(services);
        }

        ApplicationContext app = new ApplicationContext(conf, services);
        // Published under the class's fully qualified name so servlet code can find the context.
        context.setAttribute(APPLICATION_CONTEXT, app);
        return app;
    }

    /**
     * The INJECTABLE_SERVICES attribute takes priority. Otherwise non-empty discoveredServices are
     * used, and when they are null or empty, types are discovered through the servlet context's
     * class loader.
     */
    private static Services.Builder services(WebEmbedContext webapp, TypeReflections discoveredServices) {
        ServletContext context = webapp.servletContext();
        Services.Builder services;
        @SuppressWarnings("unchecked")
        Iterable<Class<?>> explicitServices = (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
        if (explicitServices == null) {
            services = NullOrEmpty.nullOrEmpty(discoveredServices) 
                ? using(context.getClassLoader()) 
                : Services.builder().add(discoveredServices);
        } else {
            services = using(explicitServices);
        }

        return services;
    }

    /**
     * Registers one EntryPointSink under both LogSink and LogMessage.Sink, only when no LogSink is
     * present yet.
     */
    private static void injectEntryPointLogSinkIfMissing(Services.Builder services, SystemState system) {
        InstanceProvider<LogSink> select = services.select(LogSink.class);
        if (!select.isAvailable()) {
            EntryPointSink sink = EntryPointSink.using(system);
            services.set(LogSink.class, sink);
            services.set(LogMessage.Sink.class, sink);
        }
    }

    private static SecureConfiguration conf(Log log, ConfigurationContext configurationContext) {
        try {
            return configurationContext.globalSettings();
        } catch (IOException ioe) {
            // Remote and OCI configurations fail hard; for any other state the error is logged as
            // severe and an empty map is used, so startup continues with no global settings.
            switch (configurationContext.state()) {
            case REMOTE:
                throw new IllegalStateException(ioe);
            case OCI:
                throw new IllegalStateException(ioe);
            default:
                log.severe(ioe);
                return ConfigurationMap.empty();
            }
        }
    }

    /**
     * An explicit ConfigurationContext instance is returned as is. Otherwise a wallet is taken
     * from the explicit instances when present (null if absent), and a context is built from the
     * servlet context and the embedding's properties.
     */
    private static ConfigurationContext configurationContext(WebEmbedContext embed) throws IOException {
        Wallet wallet = null;
        Instances explicitInstances = (Instances) embed.servletContext().getAttribute(INJECTABLE_INSTANCES);
        if (explicitInstances != null) {
            InstanceProvider<ConfigurationContext> select = explicitInstances.select(ConfigurationContext.class);
            if (select.isAvailable()) {
                return select.get();
            } else {
                wallet = explicitInstances.select(Wallet.class).getOrNull();
            }
        }

        return ConfigurationContext.builder()
            .wallet(wallet)
            .using(embed.servletContext(), embed.getProperties())
            .build();
    }

    /**
     * Reads the secrets-folder global setting. The path is registered as a named Path only when it
     * exists; a null setting or a missing path registers nothing.
     */
    private static void injectSecrets(ConfigurationContext configurationContext, Services.Builder services) {
        try {
            String secrets = configurationContext.globalSettings().get("secrets-folder"); //$NON-NLS-1$
            if (secrets != null) {
                // The setting is turned into a path on the file system of the configuration
                // folder, so a folder on a non-default file system is honoured.
                Path secretsPath = configurationContext.folder().getFileSystem().getPath(secrets);
                if (Files.exists(secretsPath)) {
                    services.set(TypeQualifier.named(Path.class, "secrets-folder"), secretsPath);
                }
            }
        } catch (IOException ioe) {
            // Failure to read global settings is logged only at fine level, so the secrets folder
            // is optional.
            configurationContext.log().fine(ioe);
        }
    }

    private static final String[] _NO_ARGS = { };

    private static final TypeQualifier<ApplicationLifeCycle> APPLICATION_LIFECYCLE = TypeQualifier.provides(ApplicationLifeCycle.class);

    /**
     * An explicit SystemState is copied with its arguments cleared; otherwise the shared default
     * is used.
     */
    private static SystemState system(WebEmbedContext embed) {
        SystemState system;
        ServletContext context = embed.servletContext();
        Instances explicitInstances = (Instances) context.getAttribute(INJECTABLE_INSTANCES);
        system = DEFAULT_WEB_SYSTEM_STATE;
        if (explicitInstances != null) {
            InstanceProvider<SystemState> instance = explicitInstances.select(SystemState.class);
            if (instance.isAvailable()) {
                system = instance.get().modify().args(_NO_ARGS).build();
            }
        }
        return system;
    }

    /**
     * The static initializer reads _NO_ARGS, which works because it is declared and initialized
     * above this field.
     */
    private static final SystemState DEFAULT_WEB_SYSTEM_STATE = SystemState.getInstance().modify()
        .err(System.err)
        .out(System.out)
        .args(_NO_ARGS)
        .build();

    private static final TypeQualifier<URI> NAMED_CONFIGURATION_URI = TypeQualifier.named(URI.class, "conf-uri"); //$NON-NLS-1$

    private static final TypeQualifier<ConfigurationContext> PROVIDES_CONFIGURATION_CONTEXT = TypeQualifier.provides(ConfigurationContext.class);

    private static Services.Builder using(Iterable<Class<?>> explicitServices) {
        ServiceSet found = ServiceSet.types(explicitServices);
        return Services.builder().services(found);
    }

    /**
     * Does nothing when either argument is null. REMOTE registers the URI under conf-uri, LOCAL
     * and LEGACY register the folder under conf-folder, and other states register neither; the
     * wallet is set only when non-null.
     */
    private static Services.Builder withConfigurationContext(ConfigurationContext configurationContext, Services.Builder services) {
        if (configurationContext != null && services != null) {
            switch (configurationContext.state()) {
            case REMOTE: {
                URI configurationURI = configurationContext.uri();
                services.set(NAMED_CONFIGURATION_URI, configurationURI);
                break;
            }
            case LEGACY:
            case LOCAL: {
                Path configurationFolder = configurationContext.folder();
                services.set(NAMED_CONFIGURATION_FOLDER, configurationFolder);
                break;
            }
            default:
                break;
            }

            Wallet wallet = configurationContext.wallet();
            if (wallet != null) {
                services.set(Wallet.class, wallet);
            }

            services.set(ConfigurationContext.class, configurationContext);

            // Runs after the context itself is registered, and reads the global settings again to
            // find the secrets folder.
            injectSecrets(configurationContext, services);
        }
        return services;
    }

    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    /**
     * Servlet-context attribute holding an Instances object whose values are copied into the scope
     * and searched for a ConfigurationContext, Wallet or SystemState.
     */
    public static final String INJECTABLE_INSTANCES = "application.context.injectable.instances"; //$NON-NLS-1$

    /**
     * Servlet-context attribute holding the service classes to use instead of discovered ones.
     */
    public static final String INJECTABLE_SERVICES = "application.context.injectable.services"; //$NON-NLS-1$

    /**
     * Goes straight to the private constructor, skipping the log-based configuration loading and
     * the configuration-context registrations of the public one. Each build makes a new context
     * and starts its lifecycles again.
     */
    public static class Builder {

        private SecureConfiguration conf;
        private Services.Builder services;

        public ApplicationContext build() {
            return new ApplicationContext(conf, services);
        }

        public Builder conf(SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        public Builder services(Services.Builder services) {
            this.services = services;
            return this;
        }

    }

}
