package oracle.dbtools.ords.mcp.tools.sqlcl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Base of the tools that run SQL through the SQL command-line library on a pool's connection.
 * A call names a database (an MCP-enabled pool): the caller must be authorized for it, then a
 * connection is borrowed, the caller's client context is put on it, and the tool runs with a
 * script context on that connection. The connection goes back to the pool afterwards.
 */
public abstract class McpScriptRunnerTool {

    private final Log log;
    private final String toolName;
    private final McpPoolCatalog poolCatalog;
    private final McpConnectionContextManager contextManager;

    protected McpScriptRunnerTool(Log log, String toolName, McpPoolCatalog poolCatalog,
                                  McpConnectionContextManager contextManager) {
        this.log = Objects.requireNonNull(log, "log");
        this.toolName = Objects.requireNonNull(toolName, "toolName");
        this.poolCatalog = Objects.requireNonNull(poolCatalog, "poolCatalog");
        this.contextManager = Objects.requireNonNull(contextManager, "contextManager");
    }

    /**
     * Runs the action on a connection of the named database.
     * @throws McpToolAuthorizationException when the caller may not use the database
     */
    protected McpToolResult withScriptRunnerConnection(McpToolRequestContext requestContext, String database,
                                                       String failureMessage, ScriptRunnerAction action) {
        McpPoolCatalog.Pool pool = poolCatalog.pool(database);
        if (pool == null) {
            return McpToolResult.errorText(McpMessages.format(McpMessages.UNKNOWN_OR_UNSUPPORTED_DATABASE, database));
        }
        if (!poolCatalog.authorized(requestContext.request(), pool)) {
            throw new McpToolAuthorizationException(McpMessages.format(McpMessages.UNAUTHORIZED_DATABASE, database));
        }
        McpPoolCatalog.BorrowedPool borrowed;
        try {
            borrowed = poolCatalog.borrow(pool.name());
        } catch (SQLException e) {
            log.warning(e);
            return McpToolResult.errorText(McpMessages.format(McpMessages.CONNECTION_NOT_ESTABLISHED, database));
        }
        try (McpPoolCatalog.BorrowedPool connected = borrowed) {
            Connection connection = connected.connection();
            contextManager.apply(connection, requestContext);
            ScriptRunnerContext scriptContext = new ScriptRunnerContext();
            scriptContext.setCurrentConnection(connection);
            return action.run(new ScriptRunnerConnectedContext(scriptContext, connection));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.warning(failureMessage);
            log.warning(e);
            return McpToolResult.errorText(failureMessage + ": " + e.getMessage());
        }
    }

    /**
     * The message refusing a command of the script that the script runner does not run for MCP
     * callers (commands that reach outside the database session), or null when all may run.
     */
    protected String restrictedCommandMessage(Connection connection, String sql) throws SQLException {
        return SqlClCommandsRunner.restrictedMessage(sql);
    }

    /** Writes the tool's audit row on the script context's connection. */
    protected void persistToolAudit(McpToolRequestContext requestContext, ScriptRunnerContext scriptContext,
                                    String message, String result) throws SQLException {
        contextManager.audit(scriptContext.getCurrentConnection(), requestContext, toolName, message, result);
    }

    protected void logToolInfoMessage(String message) {
        log.info(McpMessages.format(McpMessages.MCP_TOOL_EXECUTION_INFO, toolName, message));
    }

    /**
     * The work of a tool on a connected script context.
     */
    @FunctionalInterface
    protected interface ScriptRunnerAction {
        McpToolResult run(ScriptRunnerConnectedContext context) throws Exception;
    }

    /**
     * A script context and the borrowed connection it runs on.
     */
    protected static final class ScriptRunnerConnectedContext {
        private final ScriptRunnerContext scriptContext;
        private final Connection connection;

        ScriptRunnerConnectedContext(ScriptRunnerContext scriptContext, Connection connection) {
            this.scriptContext = scriptContext;
            this.connection = connection;
        }

        public ScriptRunnerContext scriptContext() {
            return scriptContext;
        }

        public Connection connection() {
            return connection;
        }
    }
}
