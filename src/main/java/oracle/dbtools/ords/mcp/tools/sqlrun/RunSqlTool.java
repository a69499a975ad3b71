/*
 * Exposes SQL execution as an MCP tool named sql_run, whose definition advertises a JSON schema
 * with required database and sql strings and an optional model string. execute parses the
 * arguments into an immutable Request and passes it to an Adapter that does the actual run. Any
 * IllegalArgumentException raised while parsing becomes an error result and is logged at info
 * level. The injected constructor takes the SQLcl-backed adapter, while the package-private
 * constructors accept any Adapter and can fall back to a default log.
 */
package oracle.dbtools.ords.mcp.tools.sqlrun;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolArguments;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(McpTool.class)
public final class RunSqlTool implements McpTool {

  /**
   * Name used in the definition, in argument error messages and in log lines; the adapter reuses
   * it for its own messages.
   */
  static final String NAME = "sql_run";

  // Reserved bind name populated from the authenticated request and exposed to SQL as :CURRENT_USER.
  static final String CURRENT_USER_BIND_NAME = "CURRENT_USER";
  static final String CURRENT_USER_BIND_TOKEN = ":" + CURRENT_USER_BIND_NAME;

  private static final String DATABASE_ARGUMENT_NAME = "database";

  private static final String SQL_ARGUMENT_NAME = "sql";

  private static final String MODEL_ARGUMENT_NAME = "model";

  /**
   * Built once at class load, so the description texts are resolved from McpMessages at that
   * moment; the model default here matches the fallback applied in parse.
   */
  private static final JsonObject INPUT_SCHEMA = JsonTextBlocks.objectTemplate("""
      {
        "$schema": %s,
        "type": "object",
        "properties": {
          "database": {
            "type": "string",
            "description": %s
          },
          "sql": {
            "type": "string",
            "description": %s
          },
          "model": {
            "type": "string",
            "description": %s,
            "default": %s
          }
        },
        "required": [
          "database",
          "sql"
        ],
        "additionalProperties": false
      }
      """, JsonTextBlocks.literal("http://json-schema.org/draft-07/schema#"),
      JsonTextBlocks.literal(McpMessages.from("SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION").toString()),
      JsonTextBlocks.literal(McpMessages.from("SQL_RUN_SQL_ARGUMENT_DESCRIPTION").toString()),
      JsonTextBlocks.literal(McpMessages.from("SQL_RUN_MODEL_ARGUMENT_DESCRIPTION").toString()),
      JsonTextBlocks.literal("UNKNOWN-LLM"));

  // The tool runs arbitrary SQL and can perform DML/DDL and other destructive statements.
  private static final JsonObject ANNOTATIONS = JsonTextBlocks.object("""
      {
        "readOnlyHint": false,
        "destructiveHint": true,
        "readOnlyHint": false
      }
      """);

  /**
   * A single immutable definition is shared by every instance and returned unchanged by
   * definition().
   */
  private static final McpToolDefinition DEFINITION = McpToolDefinition.builder()
      .name(NAME)
      .description(McpMessages.from("SQL_RUN_TOOL_DESCRIPTION").toString())
      .inputSchema(INPUT_SCHEMA)
      .annotations(ANNOTATIONS)
      .build();

  private final Log log;

  private final Adapter adapter;

  @Inject
  public RunSqlTool(Log log, SqlclRunSqlToolAdapter adapter) {
    // The cast makes overload resolution pick the (Log, Adapter) constructor instead of this one.
    this(log, (Adapter)adapter);
  }

  RunSqlTool(Adapter adapter) {
    this(FallbackLog.log(), adapter);
  }

  RunSqlTool(Log log, Adapter adapter) {
    // Both dependencies are checked at construction, so a missing one fails here rather than on
    // the first tool call.
    this.log = Objects.requireNonNull(log, "log");
    this.adapter = Objects.requireNonNull(adapter, "adapter");
  }

  @Override
  public McpToolDefinition definition() {
    return DEFINITION;
  }

  @Override
  public McpToolResult execute(McpToolRequestContext context, JsonObject arguments) {
    Request request;
    try {
      request = parse(arguments);
    } catch (IllegalArgumentException e) {
      // When the exception has no message, a generic invalid-arguments text is used; the same text
      // is logged and returned to the client.
      String message = e.getMessage() == null
          ? McpMessages.from("INVALID_SQL_RUN_ARGUMENTS").toString() : e.getMessage();
      log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", NAME, message));
      return McpToolResult.errorText(message);
    }
    // Only argument errors are turned into results here; whatever the adapter returns or throws
    // passes through unchanged.
    return adapter.execute(context, request);
  }

  /**
   * Database is read first, so a call missing both database and sql reports the database error. A
   * model that is absent or that blankToNull maps to null becomes "UNKNOWN-LLM".
   */
  private static Request parse(JsonObject arguments) {
    String database = requiredDatabase(arguments);
    String sql = McpToolArguments.requiredString(arguments, NAME, SQL_ARGUMENT_NAME);
    String model = McpToolArguments.defaultValue(McpToolArguments.blankToNull(
        McpToolArguments.optionalString(arguments, NAME, MODEL_ARGUMENT_NAME)),
        "UNKNOWN-LLM");
    return new Request(database, sql, model);
  }

  /**
   * Database is read as optional and then mapped through blankToNull, so a missing value and one
   * mapped to null raise the same required-argument message.
   */
  private static String requiredDatabase(JsonObject arguments) {
    String database = McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, DATABASE_ARGUMENT_NAME));
    if (database != null) {
      return database;
    }
    throw new IllegalArgumentException(McpMessages.format("TOOL_ARGUMENT_REQUIRED", NAME,
        DATABASE_ARGUMENT_NAME));
  }

  /**
   * Seam between argument parsing and execution; any implementation can be passed to the
   * package-private constructors.
   */
  interface Adapter {

    McpToolResult execute(McpToolRequestContext context, Request request);
  }

  /**
   * Immutable carrier whose three fields are never null; only same-package code such as parse can
   * construct it.
   */
  public static final class Request {

    private final String database;

    private final String sql;

    private final String model;

    Request(String database, String sql, String model) {
      this.database = Objects.requireNonNull(database, "database");
      this.sql = Objects.requireNonNull(sql, "sql");
      this.model = Objects.requireNonNull(model, "model");
    }

    String database() {
      return database;
    }

    String sql() {
      return sql;
    }

    String model() {
      return model;
    }
  }
}
