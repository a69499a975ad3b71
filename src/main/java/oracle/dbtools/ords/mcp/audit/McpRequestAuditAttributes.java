package oracle.dbtools.ords.mcp.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * Names of the request attributes in which the MCP authenticator leaves what it learnt of the
 * caller's token, for the audit and the connection's client context.
 */
public final class McpRequestAuditAttributes {

    /** The token's subject. */
    public static final String OAUTH_SUB = "oracle.dbtools.ords.mcp.oauth.sub";
    /** The token's issuer. */
    public static final String OAUTH_ISSUER = "oracle.dbtools.ords.mcp.oauth.issuer";
    /** {@code scope} or {@code role}: how the caller is authorized. */
    public static final String OAUTH_MODE = "oracle.dbtools.ords.mcp.oauth.mode";

    private McpRequestAuditAttributes() {
    }

    /** The attribute when it is a non-blank string, else null. */
    public static String stringAttribute(HttpServletRequest request, String name) {
        Object value = request == null ? null : request.getAttribute(name);
        return value instanceof String && !((String) value).isBlank() ? (String) value : null;
    }
}
