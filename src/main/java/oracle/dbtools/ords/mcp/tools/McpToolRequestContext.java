package oracle.dbtools.ords.mcp.tools;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.ords.mcp.audit.AuditState;

/**
 * What a tool call knows of its request: the authenticated HTTP request, the negotiated protocol
 * version, and the request's audit record.
 */
public final class McpToolRequestContext {

    private final HttpServletRequest request;
    private final String protocolVersion;
    private final AuditState audit;

    private McpToolRequestContext(HttpServletRequest request, String protocolVersion, AuditState audit) {
        this.request = request;
        this.protocolVersion = protocolVersion;
        this.audit = audit;
    }

    public static McpToolRequestContext of(HttpServletRequest request, String protocolVersion, AuditState audit) {
        return new McpToolRequestContext(request, protocolVersion, audit);
    }

    public HttpServletRequest request() {
        return request;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    public AuditState audit() {
        return audit;
    }
}
