package oracle.dbtools.common;

import java.util.Set;

/**
 * Read-only settings: a global settings file, or a pool's settings over the global ones.
 */
public interface SecureConfiguration {

    /**
     * Null when the setting is absent.
     */
    String get(String key);

    default String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    default boolean contains(String key) {
        return get(key) != null;
    }

    /**
     * The names of every setting present.
     */
    Set<String> keys();
}
