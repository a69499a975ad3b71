/*
 * Runs sql_run requests through a SQLcl script runner on a pooled connection picked by database
 * name, using the base class helper withScriptRunnerConnection. executeSql prepares the runner
 * context with output format, result limits and a CURRENT_USER bind, then tags the SQL with a
 * comment naming the model. It rejects restricted commands and any non-select use of the MCP log
 * table, and writes an audit entry with password-like text redacted. Only then is the SQL run.
 * Runner flags map the outcome to error text, otherwise the output or a generic
 * statements-executed message is returned.
 */
package oracle.dbtools.ords.mcp.tools.sqlrun;

import jakarta.inject.Inject;

import java.security.Principal;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpScriptRunnerTool;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.runner.SqlClCommandsRunner;

@Provides(SqlclRunSqlToolAdapter.class)
public final class SqlclRunSqlToolAdapter extends McpScriptRunnerTool implements RunSqlTool.Adapter {

  /**
   * Both limits are applied through static ResultSetFormatter setters in runSqlContext, so they
   * are not scoped to one context.
   */
  private static final int MAX_RESULT_SET_LINES = 10_000;

  private static final int MAX_RESULT_SET_ROWS = 10_000;

  /**
   * Resolved once at class load and returned when a run produces no output.
   */
  private static final String STATEMENTS_EXECUTED_MESSAGE = McpMessages.from("STATEMENTS_EXECUTED").toString();

  @Inject
  public SqlclRunSqlToolAdapter(
      Log log,
      McpPoolCatalog poolCatalog,
      McpConnectionContextManager contextManager) {
    super(log, RunSqlTool.NAME, poolCatalog, contextManager);
  }

  SqlclRunSqlToolAdapter(
      McpPoolCatalog poolCatalog,
      McpConnectionContextManager contextManager) {
    this(FallbackLog.log(), poolCatalog, contextManager);
  }

  @Override
  public McpToolResult execute(McpToolRequestContext requestContext, RunSqlTool.Request request) {
    // The failure message is handed to the base helper; executeSql runs only with a connected
    // context supplied by it.
    return withScriptRunnerConnection(
        requestContext,
        request.database(),
        "Failed to execute " + RunSqlTool.NAME + " for database: " + request.database(),
        context -> executeSql(requestContext, request, context));
  }

  private McpToolResult executeSql(
      McpToolRequestContext requestContext,
      RunSqlTool.Request request,
      McpScriptRunnerTool.ScriptRunnerConnectedContext context) throws Exception {
    ScriptRunnerContext scriptContext = runSqlContext(context.scriptContext(), requestContext);
    // Checks below use the tagged text, so they judge exactly what will be executed.
    String sanitizedQuery = sanitizedQuery(request.sql(), request.model());
    String restrictedMessage;
    try {
      // Any validation exception is wrapped, so a command that cannot be checked is never run.
      restrictedMessage = restrictedCommandMessage(context.connection(), sanitizedQuery);
    } catch (Exception e) {
      throw new IllegalStateException(McpMessages.from("UNABLE_TO_VALIDATE_SQL_RUN_COMMAND").toString(), e);
    }
    // A restricted command is logged and returned as an error before any audit entry or execution.
    if (restrictedMessage != null) {
      logToolInfoMessage(restrictedMessage);
      return McpToolResult.errorText(restrictedMessage);
    }
    rejectUnsupportedMcpLogModification(sanitizedQuery);

    // The audit entry is written before execution, so it exists even when the run fails.
    persistToolAudit(requestContext, scriptContext, redactedAuditMessage(sanitizedQuery), null);
    return executeSynchronously(scriptContext, sanitizedQuery);
  }

  static ScriptRunnerContext runSqlContext(
      ScriptRunnerContext context,
      McpToolRequestContext requestContext) {
    // The output encoding is set on the class, not on this context instance.
    ScriptRunnerContext.setOutputEncoding("UTF-8");
    context.setSubstitutionOn(true);
    context.putProperty("sqlplus.classic.mode", Boolean.FALSE);
    context.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
    ResultSetFormatter.setMaxLines(MAX_RESULT_SET_LINES);
    ResultSetFormatter.setMaxRows(MAX_RESULT_SET_ROWS);
    // If no user can be found, no bind is added, and SQL using :CURRENT_USER gets no value from
    // this code.
    bindCurrentUser(context, requestContext);
    return context;
  }

  private static void bindCurrentUser(ScriptRunnerContext context, McpToolRequestContext requestContext) {
    String subject = currentUserBindValue(requestContext);
    if (subject == null) {
      return;
    }
    context.getVarMap().put(RunSqlTool.CURRENT_USER_BIND_NAME,
        new Bind(RunSqlTool.CURRENT_USER_BIND_NAME, "VARCHAR2", null, subject, null, Bind.Mode.IN));
  }

  /**
   * The OAuth subject attribute wins over the principal. For example, with subject "u1" and
   * principal "p1" the bind is "u1". A blank or missing principal name yields null.
   */
  private static String currentUserBindValue(McpToolRequestContext requestContext) {
    if (requestContext == null) {
      return null;
    }
    HttpServletRequest request = requestContext.request();
    String subject = McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_SUB);
    if (subject != null) {
      return subject;
    }
    // The servlet request can still be null here, since only the tool context was checked.
    Principal principal = request == null ? null : request.getUserPrincipal();
    if (principal != null && principal.getName() != null && !principal.getName().isBlank()) {
      return principal.getName();
    }
    return null;
  }

  /**
   * The model text goes through sanitizeSqlComments before being placed inside the comment, and
   * that comment is then inserted with injectAfterFirstWord.
   */
  private static String sanitizedQuery(String sql, String model) {
    String injectedComment = "/* LLM in use is " + McpUtils.sanitizeSqlComments(model) + " */";
    return McpUtils.injectAfterFirstWord(sql, injectedComment);
  }

  private static String redactedAuditMessage(String sql) {
    // Keep password-like values out of MCP logs while preserving the command text.
    return SqlRecognizer.reductPwd(sql);
  }

  private static void rejectUnsupportedMcpLogModification(String sql) {
    // A quick uppercase substring test runs first, and parsing happens only if the table name
    // appears anywhere in the text, including in comments or literals.
    if (sql.toUpperCase(Locale.ROOT).contains("DBTOOLS$MCP_LOG")) {
      Parsed parsed = new ParsedSql(sql);
      Object root = parsed.getRoot();
      String rootText = root == null ? null : root.toString().toLowerCase(Locale.ROOT);
      // If there is no parse root, or its text names any statement but a "select", the script is
      // rejected.
      if (rootText == null || !rootText.matches("select( select)*")) {
        throw new IllegalArgumentException(McpMessages.format("ONLY_SELECT_ALLOWED", "DBTOOLS$MCP_LOG"));
      }
    }
  }

  private McpToolResult executeSynchronously(ScriptRunnerContext scriptContext, String sql) {
    // The runner uses the context's current connection, which is the one the context was prepared
    // with.
    SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder()
        .context(scriptContext)
        .connection(scriptContext.getCurrentConnection())
        .build();
    String output = sqlcl.run(sql);
    // The restricted flag is checked before the error flag, so a restricted command reports its
    // message instead of the raw output.
    if (Boolean.TRUE.equals(scriptContext.getProperty("script.runner.restricted"))) {
      String message = String.valueOf((Object) scriptContext.getProperty("script.runner.restricted.message"));
      logToolInfoMessage(message);
      return McpToolResult.errorText(message);
    }
    // On an error the runner output itself becomes the error text returned to the client.
    if (Boolean.TRUE.equals(scriptContext.getProperty("sqldev.error"))) {
      logToolInfoMessage(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
      return McpToolResult.errorText(output);
    }
    // Null or blank output, as from statements that print nothing, is replaced by the generic
    // executed message.
    return McpToolResult.successText(output == null || output.isBlank() ? STATEMENTS_EXECUTED_MESSAGE : output);
  }
}
