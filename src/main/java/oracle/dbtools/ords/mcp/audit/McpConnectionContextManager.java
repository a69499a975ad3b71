package oracle.dbtools.ords.mcp.audit;

import jakarta.inject.Inject;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.ScopeBasedPrincipal;
import oracle.dbtools.common.ucp.McpClientContext;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Puts the caller of an MCP tool on the database session it borrows ({@link McpClientContext}:
 * principal, token subject, issuer and mode, client name, ECID, roles and scopes), and writes the
 * tool's audit row to {@code DBTOOLS$MCP_LOG}.
 */
@Provides
public class McpConnectionContextManager {

    private static final String INSERT_AUDIT = "INSERT INTO DBTOOLS$MCP_LOG (TOOL_NAME, OAUTH_PRINCIPAL, OAUTH_SUB,"
            + " CLIENT_NAME, CLIENT_MODEL, REQUEST_ECID, MESSAGE, RESULT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private final ECIDs ecids;

    @Inject
    public McpConnectionContextManager(ECIDs ecids) {
        this.ecids = ecids;
    }

    /** Sets the caller's client context on the connection. */
    public void apply(Connection connection, McpToolRequestContext context) throws SQLException {
        HttpServletRequest request = context.request();
        Principal principal = request.getUserPrincipal();
        McpClientContext.apply(connection, new McpClientContext.Values(
                principal == null ? null : principal.getName(),
                McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_SUB),
                McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_ISSUER),
                McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_MODE),
                context.audit() == null ? null : context.audit().clientName(),
                McpRequestCorrelation.bind(request, ecids).toString(),
                principal instanceof RoleBasedPrincipal ? String.join(" ", ((RoleBasedPrincipal) principal).roles()) : null,
                principal instanceof ScopeBasedPrincipal ? String.join(" ", ((ScopeBasedPrincipal) principal).scopes()) : null));
    }

    /**
     * Writes one audit row for a tool call.
     * @param message what the tool runs, with secrets left out
     * @param result the outcome, or null when written before the tool runs
     */
    public void audit(Connection connection, McpToolRequestContext context, String toolName, String message,
                      String result) throws SQLException {
        HttpServletRequest request = context.request();
        Principal principal = request.getUserPrincipal();
        try (PreparedStatement insert = connection.prepareStatement(INSERT_AUDIT)) {
            insert.setString(1, toolName);
            insert.setString(2, principal == null ? null : principal.getName());
            insert.setString(3, McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_SUB));
            insert.setString(4, context.audit() == null ? null : context.audit().clientName());
            insert.setString(5, context.audit() == null ? null : context.audit().clientModel());
            insert.setString(6, McpRequestCorrelation.bind(request, ecids).toString());
            insert.setString(7, message);
            insert.setString(8, result);
            insert.executeUpdate();
        }
    }
}
