/*
 * Declares two configuration settings as named static fields: making tokens is off by default, and
 * a token lasts one hour unless configured otherwise.
 */
package oracle.dbtools.signin;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the generate-access-token command and their defaults.
 */
@Provides
public abstract class GenerateAccessTokenSettings {

    /**
     * Abstract with a private constructor, so it cannot be instantiated from outside; it only
     * carries the setting declarations.
     */
    private GenerateAccessTokenSettings() {
    }

    @Named("security.generate.token.enabled")
    private static final ConfigurationSetting ENABLED = setting(false, new TranslatableMessage(GenerateAccessTokenSettings.class,
            "GenerateTokenEnabled", "Whether the generate-access-token command makes tokens"));

    @Named("security.generate.token.lifetime")
    private static final ConfigurationSetting LIFETIME = setting("1h", new TranslatableMessage(GenerateAccessTokenSettings.class,
            "GenerateTokenLifetime", "How long a generated access token is valid"));
}
