package oracle.dbtools.conf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The configuration folder: {@code settings.properties} holds the global settings, and each
 * {@code pools/<name>.properties} the settings of one pool, read over the global ones.
 */
public final class ConfigurationContext {

    /**
     * Where the configuration comes from.
     */
    public enum State {
        /** A configuration folder. */
        LOCAL,
        /** A configuration folder of an older layout. */
        LEGACY,
        /** A configuration served from a URI. */
        REMOTE,
        /** A configuration held by the cloud service. */
        OCI,
        /** No configuration. */
        NONE
    }

    private ConfigurationContext(Builder builder) {
        this.folder = builder.folder;
        this.uri = builder.uri;
        this.wallet = builder.wallet;
        this.log = builder.log == null ? FallbackLog.log() : builder.log;
    }

    public static Builder builder() {
        return new Builder();
    }

    public State state() {
        if (folder != null) {
            return State.LOCAL;
        }
        return uri != null ? State.REMOTE : State.NONE;
    }

    /**
     * Null when the configuration is not a folder.
     */
    public Path folder() {
        return folder;
    }

    public URI uri() {
        return uri;
    }

    public Wallet wallet() {
        return wallet;
    }

    public Log log() {
        return log;
    }

    public SecureConfiguration globalSettings() throws IOException {
        if (folder == null) {
            return ConfigurationMap.empty();
        }
        return ConfigurationMap.of(ConfigurationMap.read(folder.resolve(GLOBAL_SETTINGS)));
    }

    /**
     * The names of the configured pools, in name order.
     */
    public List<String> pools() throws IOException {
        Path pools = folder == null ? null : folder.resolve(POOLS);
        if (pools == null || !Files.isDirectory(pools)) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(pools)) {
            files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(POOL_SUFFIX))
                    .map(name -> name.substring(0, name.length() - POOL_SUFFIX.length()))
                    .sorted()
                    .forEach(names::add);
        }
        return names;
    }

    /**
     * A pool's settings over the global settings; null when no such pool is configured.
     */
    public SecureConfiguration poolSettings(String pool) throws IOException {
        if (folder == null || pool == null || !pools().contains(pool)) {
            return null;
        }
        return ConfigurationMap.of(ConfigurationMap.read(folder.resolve(POOLS).resolve(pool + POOL_SUFFIX)), globalSettings());
    }

    @Override
    public String toString() {
        return "ConfigurationContext [" + (folder != null ? folder : uri) + "]";
    }

    public static final String GLOBAL_SETTINGS = "settings.properties";

    public static final String POOLS = "pools";

    private static final String POOL_SUFFIX = ".properties";

    /**
     * The servlet context init parameter, or embed property, that names the configuration folder.
     */
    public static final String CONFIG_FOLDER = "config.folder";

    private final Path folder;
    private final URI uri;
    private final Wallet wallet;
    private final Log log;

    public static final class Builder {

        public Builder folder(Path folder) {
            this.folder = folder;
            return this;
        }

        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder wallet(Wallet wallet) {
            this.wallet = wallet;
            return this;
        }

        public Builder log(Log log) {
            this.log = log;
            return this;
        }

        /**
         * Takes the folder from the embed properties, else from the servlet context's init
         * parameter, when it is not already set.
         */
        public Builder using(ServletContext context, Properties properties) {
            if (folder == null) {
                String name = properties == null ? null : properties.getProperty(CONFIG_FOLDER);
                if (name == null && context != null) {
                    name = context.getInitParameter(CONFIG_FOLDER);
                }
                if (name != null) {
                    folder = Paths.get(name);
                }
            }
            return this;
        }

        public ConfigurationContext build() {
            return new ConfigurationContext(this);
        }

        private Path folder;
        private URI uri;
        private Wallet wallet;
        private Log log;
    }
}
