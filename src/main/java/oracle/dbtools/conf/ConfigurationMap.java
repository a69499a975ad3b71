/*
 * Lookup of string settings in an immutable map that can fall back to a parent configuration, so
 * that one pool's file overrides only the keys it names. read() turns a properties file into an
 * ordered map, and the two of() factories wrap that map with or without a parent. get() and keys()
 * walk the chain child first, so a chain can be any depth when the parent is itself a
 * ConfigurationMap.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings held in a map, optionally over a parent's settings: a pool's settings over the global
 * ones.
 */
public final class ConfigurationMap implements SecureConfiguration {

    private ConfigurationMap(Map<String, String> values, SecureConfiguration parent) {
        // Copies the map before wrapping it, so later changes to the caller's map do not show
        // here, and keeps its order for keys() and toString().
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.parent = parent;
    }

    public static ConfigurationMap empty() {
        return EMPTY;
    }

    public static ConfigurationMap of(Map<String, String> values) {
        return new ConfigurationMap(values, null);
    }

    /**
     * Settings whose absent keys are read from the parent.
     */
    public static ConfigurationMap of(Map<String, String> values, SecureConfiguration parent) {
        return new ConfigurationMap(values, parent);
    }

    /**
     * Reads a properties file; an absent file gives no settings.
     */
    public static Map<String, String> read(Path file) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        // A null path, a missing file or a directory all yield an empty map rather than an error;
        // only a failed read throws.
        if (file != null && Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            for (String key : properties.stringPropertyNames()) {
                // Trims each value, so a line "db.port = 1521  " is stored as "1521" with the
                // trailing blanks gone.
                values.put(key, properties.getProperty(key).trim());
            }
        }
        return values;
    }

    @Override
    public String get(String key) {
        String value = values.get(key);
        // Only a key absent here (null) falls through to the parent; a key set to an empty string
        // here still hides the parent's value.
        if (value == null && parent != null) {
            return parent.get(key);
        }
        return value;
    }

    @Override
    public Set<String> keys() {
        // This map's keys come first, then the parent's; the set drops a key that both hold, so it
        // is listed once.
        Set<String> keys = new LinkedHashSet<>(values.keySet());
        if (parent != null) {
            keys.addAll(parent.keys());
        }
        return keys;
    }

    @Override
    public String toString() {
        return "ConfigurationMap " + keys();
    }

    /**
     * Shared by every empty() call; it holds nothing and has no parent.
     */
    private static final ConfigurationMap EMPTY = new ConfigurationMap(Collections.emptyMap(), null);

    private final Map<String, String> values;
    private final SecureConfiguration parent;
}
