package oracle.dbtools.conf;

import jakarta.inject.Named;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Turns the global settings into {@code @Named} values of the application scope. A setting that is
 * not configured gets the default that its {@link ConfigurationSetting} declares: a registered class
 * declares its settings as static fields annotated with {@code @Named}.
 */
public final class ConfigurationSettings {

    public ConfigurationSettings(Log log, SecureConfiguration conf) {
        this.log = log;
        this.conf = conf;
    }

    public Services.Builder inject(Services.Builder services) {
        for (Class<?> type : services.types()) {
            for (Field field : type.getDeclaredFields()) {
                Named named = field.getAnnotation(Named.class);
                if (named == null || field.getType() != ConfigurationSetting.class
                        || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    ConfigurationSetting setting = (ConfigurationSetting) field.get(null);
                    if (setting != null && setting.defaultValue() != null) {
                        services.set(TypeQualifier.named(String.class, named.value()), setting.defaultValue().toString());
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log.fine(e);
                }
            }
        }
        for (String key : conf.keys()) {
            services.set(TypeQualifier.named(String.class, key), conf.get(key));
        }
        return services;
    }

    private final Log log;
    private final SecureConfiguration conf;
}
