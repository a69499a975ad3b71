package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Declares a setting: its default value, its description and whether it is global. A class lists
 * its settings as static fields named with {@code @Named}; {@code ConfigurationSettings} reads
 * them and injects each setting's value, or its default.
 */
public final class ConfigurationSetting {

    private ConfigurationSetting(Builder builder) {
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.global = builder.global;
    }

    public static Builder setting() {
        return new Builder();
    }

    public static ConfigurationSetting setting(Object defaultValue, TranslatableMessage description) {
        return setting().defaultValue(defaultValue).description(description).build();
    }

    public Builder modify() {
        return setting().defaultValue(defaultValue).description(description).global(global);
    }

    /**
     * Null when the setting has no default.
     */
    public Object defaultValue() {
        return defaultValue;
    }

    public TranslatableMessage description() {
        return description;
    }

    public boolean global() {
        return global;
    }

    private final Object defaultValue;
    private final TranslatableMessage description;
    private final boolean global;

    public static final class Builder {

        public Builder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder description(TranslatableMessage description) {
            this.description = description;
            return this;
        }

        public Builder global(boolean global) {
            this.global = global;
            return this;
        }

        public ConfigurationSetting build() {
            return new ConfigurationSetting(this);
        }

        private Object defaultValue;
        private TranslatableMessage description;
        private boolean global;
    }
}
