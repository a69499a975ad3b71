package oracle.dbtools.ords.mcp.access;

import oracle.dbtools.ords.mcp.McpSettings;

/**
 * How MCP callers are authorized: not at all (MCP is unavailable), by a scope of their token, or
 * by a role of their token. Each available mode names the pool setting holding the scope or role
 * a pool requires.
 */
public enum McpAccessMode {
    UNAVAILABLE(null),
    JWT_SCOPE(McpSettings.MCP_SCOPE_SETTING),
    JWT_ROLE(McpSettings.MCP_ROLE_SETTING);

    private final String poolSetting;

    McpAccessMode(String poolSetting) {
        this.poolSetting = poolSetting;
    }

    public boolean available() {
        return this != UNAVAILABLE;
    }

    /** The pool setting this mode checks, null when unavailable. */
    public String poolSetting() {
        return poolSetting;
    }
}
