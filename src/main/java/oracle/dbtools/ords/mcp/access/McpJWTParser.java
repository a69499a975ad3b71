package oracle.dbtools.ords.mcp.access;

import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING;
import static oracle.dbtools.ords.mcp.McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks MCP bearer tokens against the global {@code mcp.security.jwt.profile.*} settings: the
 * signature against the JWK set at the JWK URL, the issuer, the audience and the token's times.
 * Tokens are role-based when a role claim name is set.
 */
@Provides(McpJWTParser.class)
public class McpJWTParser extends JWTParser {

    @Inject
    public McpJWTParser(@Named(MCP_JWT_PROFILE_JWK_URL_SETTING) @Optional String jwkUrl,
                        @Named(MCP_JWT_PROFILE_ISSUER_SETTING) @Optional String issuer,
                        @Named(MCP_JWT_PROFILE_AUDIENCE_SETTING) @Optional String audience,
                        @Named(MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING) @Optional String roleClaimName) {
        super(jwkUrl, issuer, audience, roleClaimName);
    }
}
