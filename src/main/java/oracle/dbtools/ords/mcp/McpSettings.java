package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Holds constants and static helpers only; the private constructor prevents instances.
 */
public final class McpSettings {

    private McpSettings() {
    }

    /** Context path prefix for MCP handling. */
    public static final String MCP_CONTEXT_PATH = "/mcp";
    
    /** Name of global setting to enable or disable the MCP features. */
    public static final String MCP_FEATURE_SETTING = "feature.mcp";

    /** Scope granting access to the MCP server. */
    public static final String MCP_SERVER_ACCESS_SCOPE =
            "urn:oracle:dbtools:ords:mcpserver:all";

    /** Path of the protected resource metadata document. */
    public static final String MCP_PROTECTED_RESOURCE_METADATA_PATH =
            "/.well-known/oauth-protected-resource/mcp";

    /** Human-readable name of this MCP resource. */
    public static final String MCP_RESOURCE_NAME = "ORDS MCP Server";

    /** Global ORDS setting containing the trusted JWT issuer for MCP authentication. */
    public static final String MCP_JWT_PROFILE_ISSUER_SETTING = "mcp.security.jwt.profile.issuer";

    /** Global ORDS setting containing the accepted JWT audience for MCP authentication. */
    public static final String MCP_JWT_PROFILE_AUDIENCE_SETTING = "mcp.security.jwt.profile.audience";

    /** Global ORDS setting containing the JWK set URL used to verify MCP JWT signatures. */
    public static final String MCP_JWT_PROFILE_JWK_URL_SETTING = "mcp.security.jwt.profile.jwk.url";

    /** Global ORDS setting containing the JWT claim name used for MCP role authorization. */
    public static final String MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING = "mcp.security.jwt.profile.role.claim.name";    

    /** Global ORDS setting containing the authorization server URL for MCP OAuth discovery. */
    public static final String MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING =
            "mcp.security.jwt.profile.authorization.server.url";

    /** ORDS setting containing the MCP scope. */
    public static final String MCP_SCOPE_SETTING = "mcp.scope";

    /** ORDS setting containing the MCP role. */
    public static final String MCP_ROLE_SETTING = "mcp.role";

    /** Connection setting key holding the database description. */
    public static final String DATABASE_DESCRIPTION_KEY = "db.description";

    /* JSON Schema keywords used in MCP tool definitions */
    public static final String JSON_SCHEMA_KEY = "$schema";
    public static final String JSON_SCHEMA_DRAFT_07_URI = "http://json-schema.org/draft-07/schema#";
    public static final String JSON_SCHEMA_TYPE_KEY = "type";
    public static final String JSON_SCHEMA_PROPERTIES_KEY = "properties";
    public static final String JSON_SCHEMA_REQUIRED_KEY = "required";
    public static final String JSON_SCHEMA_DESCRIPTION_KEY = "description";
    public static final String JSON_SCHEMA_DEFAULT_KEY = "default";
    
    /* JSON Schema types */
    public static final String JSON_SCHEMA_OBJECT_TYPE = "object";
    public static final String JSON_SCHEMA_STRING_TYPE = "string";
    public static final String JSON_SCHEMA_BOOLEAN_TYPE = "boolean";

    /* JSON Schema Values - Boolean */
    public static final boolean JSON_SCHEMA_DEFAULT_FALSE = false;

    /* Placeholders for an unknown MCP client and LLM model */
    public static final String UNKNOWN_MCP_CLIENT = "UNKNOWN-MCP-CLIENT";
    public static final String UNKNOWN_LLM_MODEL = "UNKNOWN-LLM";

    /* MCP constants */
    public static final String READ_ONLY_HINT_KEY = "readOnlyHint";
    public static final String JSON_RPC_VERSION = "2.0";
    public static final String MCP_PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";
    public static final String SUPPORTED_ACCEPT_HEADER = "application/json, text/event-stream";
    public static final String MCP_PROTOCOL_VERSION_2025_06_18 = "2025-06-18";
    public static final String MCP_PROTOCOL_VERSION_2025_11_25 = "2025-11-25";
    /**
     * The order matters: the first entry is the lowest supported version and the last is the
     * latest. Add new versions at the end.
     */
    public static final List<String> SUPPORTED_PROTOCOL_VERSIONS = List.of(
            MCP_PROTOCOL_VERSION_2025_06_18,
            MCP_PROTOCOL_VERSION_2025_11_25);
    public static final String LOWEST_SUPPORTED_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_VERSIONS.get(0);
    public static final String LATEST_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_VERSIONS.get(SUPPORTED_PROTOCOL_VERSIONS.size() - 1);

    public static boolean isSupportedProtocolVersion(String protocolVersion) {
        // This is an exact, case-sensitive string match, and null is never supported.
        return protocolVersion != null && SUPPORTED_PROTOCOL_VERSIONS.contains(protocolVersion);
    }

    /**
     * A null request returns null, so callers can tell a missing version apart from an unsupported
     * one. Any unsupported value, such as "1.0", gets LATEST_PROTOCOL_VERSION instead of an error.
     */
    public static String negotiateProtocolVersion(String requestedVersion) {
        if (requestedVersion == null) {
            return null;
        }
        return isSupportedProtocolVersion(requestedVersion)
                ? requestedVersion
                : LATEST_PROTOCOL_VERSION;
    }

    /**
     * Returns false when the context, its global settings or the value is absent.
     * Boolean.parseBoolean accepts only "true", ignoring case, so "yes" or "1" also mean disabled.
     * An IOException from reading the settings reaches the caller.
     */
    public static boolean featureEnabled(ConfigurationContext configurationContext) throws IOException {
        if (configurationContext == null) {
            return false;
        }
        SecureConfiguration globalSettings = configurationContext.globalSettings();
        return globalSettings != null
                && Boolean.parseBoolean(globalSettings.get(MCP_FEATURE_SETTING, "false"));
    }
}
