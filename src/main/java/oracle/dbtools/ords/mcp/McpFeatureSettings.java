/*
 * Declares the configuration settings of the MCP feature. Each private static field pairs a
 * setting key from McpSettings, given by its @Named value, with a ConfigurationSetting built
 * through the static setting factory and described by a translatable message from McpMessages. The
 * class holds no state of its own and cannot be instantiated, so the fields are reached only
 * through their annotations.
 */
package oracle.dbtools.ords.mcp;

import static oracle.dbtools.ords.mcp.McpMessages.MCP_FEATURE_SETTING_DESCRIPTION;
import static oracle.dbtools.ords.mcp.McpMessages.MCP_ROLE_SETTING_DESCRIPTION;
import static oracle.dbtools.ords.mcp.McpMessages.MCP_SCOPE_SETTING_DESCRIPTION;
import static oracle.dbtools.ords.mcp.McpMessages.from;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_FEATURE_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_ROLE_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_SCOPE_SETTING;
import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class McpFeatureSettings {
    
    /**
     * The private constructor, together with the abstract modifier, keeps the class from being
     * instantiated, leaving it only as a holder of annotated static fields.
     */
    private McpFeatureSettings() {
    }

    @Named(MCP_FEATURE_SETTING)
    private static final ConfigurationSetting MCP_FEATURE_SETTING_SETTING = setting(false, from(MCP_FEATURE_SETTING_DESCRIPTION))
            .modify().global(true).build();

    @Named(MCP_JWT_PROFILE_ISSUER_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ISSUER_SETTING_SETTING = setting()
            .description(from(McpMessages.MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION)).global(true).build();

    @Named(MCP_JWT_PROFILE_AUDIENCE_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUDIENCE_SETTING_SETTING = setting()
            .description(from(McpMessages.MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION)).global(true).build();

    @Named(MCP_JWT_PROFILE_JWK_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_JWK_URL_SETTING_SETTING = setting()
            .description(from(McpMessages.MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION)).global(true).build();

    @Named(MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_SETTING = setting()
            .description(from(McpMessages.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION)).global(true).build();

    @Named(MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_SETTING = setting()
            .description(from(McpMessages.MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION)).global(true).build();

    @Named(MCP_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_SCOPE_SETTING_SETTING = setting()
            .description(from(MCP_SCOPE_SETTING_DESCRIPTION)).build();

    @Named(MCP_ROLE_SETTING)
    private static final ConfigurationSetting MCP_ROLE_SETTING_SETTING = setting()
            .description(from(MCP_ROLE_SETTING_DESCRIPTION)).build();

}
