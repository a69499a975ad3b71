/*
 * Works out which MCP access mode applies, then uses it to decide whether a pool configuration and
 * a request may use MCP. The mode is UNAVAILABLE unless the global JWT profile has a JWK URL, an
 * issuer and an audience. With those set, it is JWT_ROLE when a role claim name is also set and
 * JWT_SCOPE otherwise. An instance made by fixed() skips the settings and reports its pinned mode.
 * The pool helpers build on each other: poolEligible checks that the pool has a non-blank value
 * for the mode's pool setting, poolAccessValue returns that value, and poolAuthorized tests it as
 * a scope or role of the request's principal.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Shared global MCP access-mode policy.
 *
 * <p>The policy reads its mode from {@link ConfigurationContext#globalSettings()}. The pool
 * eligibility helpers accept whatever {@link SecureConfiguration} they are handed and simply
 * check whether it has a value for the pool setting required by the current mode.</p>
 */
@Provides
public class McpAccessPolicy {

    /** Constructor injection; the mode is read from the global settings. */
    @Inject
    public McpAccessPolicy(ConfigurationContext configurationContext) {
        this.configurationContext = configurationContext;
        this.fixedMode = null;
    }

    /** Pinned-mode factory for code paths that don't read settings. */
    public static McpAccessPolicy fixed(McpAccessMode mode) {
        return new McpAccessPolicy(mode);
    }

    /**
     * Unless the mode is pinned, the global settings are read again on every call, so a settings
     * change is seen on the next call. A failure while reading them yields UNAVAILABLE instead of
     * propagating.
     */
    public McpAccessMode mode() {
        if (fixedMode != null) {
            return fixedMode;
        }
        if (configurationContext == null) {
            return McpAccessMode.UNAVAILABLE;
        }
        try {
            return mode(configurationContext.globalSettings());
        } catch (IOException | RuntimeException e) {
            return McpAccessMode.UNAVAILABLE;
        }
    }

    public boolean available() {
        return mode().available();
    }

    public String requiredPoolSetting() {
        return mode().poolSetting();
    }

    /**
     * Only the two JWT modes can make a pool eligible. UNAVAILABLE and any other mode fall to
     * false, as does a pool whose value for the required setting is missing or blank.
     */
    public boolean poolEligible(SecureConfiguration conf) {
        if (conf == null) {
            return false;
        }
        return switch (mode()) {
            case JWT_SCOPE, JWT_ROLE -> configured(conf.get(requiredPoolSetting()));
            default -> false;
        };
    }

    public String poolAccessValue(SecureConfiguration conf) {
        if (!poolEligible(conf)) {
            return null;
        }
        return conf.get(requiredPoolSetting());
    }

    /**
     * The pool's stored value is treated as a scope name in JWT_SCOPE mode and as a role name in
     * JWT_ROLE mode. mode() is read again here, after the eligibility check.
     */
    public boolean poolAuthorized(HttpServletRequest request, SecureConfiguration conf) {
        if (!poolEligible(conf)) {
            return false;
        }
        return switch (mode()) {
            case JWT_SCOPE -> hasRequiredScope(request, poolAccessValue(conf));
            case JWT_ROLE -> hasRequiredRole(request, poolAccessValue(conf));
            default -> false;
        };
    }

    static McpAccessMode mode(SecureConfiguration globalSettings) {
        if (globalSettings == null) {
            return McpAccessMode.UNAVAILABLE;
        }
        if (!globalJwtProfileConfigured(globalSettings)) {
            return McpAccessMode.UNAVAILABLE;
        }
        // Once the three profile settings are present, a non-blank role claim name selects
        // JWT_ROLE and a missing or blank one selects JWT_SCOPE.
        return configured(globalSettings.get("mcp.security.jwt.profile.role.claim.name"))
                ? McpAccessMode.JWT_ROLE
                : McpAccessMode.JWT_SCOPE;
    }

    static boolean globalJwtProfileConfigured(SecureConfiguration globalSettings) {
        return globalSettings != null
                && configured(globalSettings.get("mcp.security.jwt.profile.jwk.url"))
                && configured(globalSettings.get("mcp.security.jwt.profile.issuer"))
                && configured(globalSettings.get("mcp.security.jwt.profile.audience"));
    }

    // --- internals ---

    private final ConfigurationContext configurationContext;
    /**
     * Non-null only for instances made by fixed(), which also leave configurationContext null, so
     * mode() never touches settings for them.
     */
    private final McpAccessMode fixedMode;

    private McpAccessPolicy(McpAccessMode mode) {
        this.configurationContext = null;
        this.fixedMode = Objects.requireNonNull(mode, "mode");
    }

    /**
     * A whitespace-only value counts as unset, so a setting of "  " is treated like an absent one.
     */
    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Returns false unless the request's principal implements ScopeResolver; other principal types
     * cannot satisfy a scope requirement.
     */
    private static boolean hasRequiredScope(HttpServletRequest request, String requiredScope) {
        if (request == null || !configured(requiredScope)) {
            return false;
        }
        Object principal = request.getUserPrincipal();
        return principal instanceof ScopeResolver
                && ((ScopeResolver) principal).doesUserHaveScope(requiredScope);
    }

    /**
     * The container's own role check is tried first, and the principal is asked through
     * RolesResolver only when that check fails.
     */
    private static boolean hasRequiredRole(HttpServletRequest request, String requiredRole) {
        if (request == null || !configured(requiredRole)) {
            return false;
        }
        if (request.isUserInRole(requiredRole)) {
            return true;
        }
        Object principal = request.getUserPrincipal();
        return principal instanceof RolesResolver
                && ((RolesResolver) principal).isUserInRole(requiredRole);
    }
}
