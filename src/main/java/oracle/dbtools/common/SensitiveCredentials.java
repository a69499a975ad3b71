package oracle.dbtools.common;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The names of the settings that hold secrets, such as passwords, so that they are never shown.
 */
public final class SensitiveCredentials {

    private SensitiveCredentials(Set<String> names) {
        this.names = Collections.unmodifiableSet(names);
    }

    /**
     * Finds the named settings of the services whose names mark a secret, and sets their names as
     * the services' SensitiveCredentials.
     */
    public static void discoverSecretSettings(Services.Builder services) {
        Set<String> names = new TreeSet<>();
        for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : services.entries()) {
            String name = entry.getKey().name();
            if (name != null && isSecret(name)) {
                names.add(name);
            }
        }
        services.set(SensitiveCredentials.class, new SensitiveCredentials(names));
    }

    public boolean isSensitive(String setting) {
        return names.contains(setting);
    }

    private static boolean isSecret(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("password") || lower.contains("secret");
    }

    private final Set<String> names;
}
