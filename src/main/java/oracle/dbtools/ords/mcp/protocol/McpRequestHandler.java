/*
 * Serves one HTTP request at the MCP endpoint as a single JSON-RPC message. It runs a fixed chain
 * of gates: authentication, HTTP method, Accept header, Origin, JSON parsing, JSON-RPC shape and
 * protocol-version header. Only then does `handle` dispatch `initialize`,
 * `notifications/initialized`, `tools/list` or `tools/call`. One `AuditState` is created per
 * request, seeded up front and updated as each gate passes or fails. A `finally` block records the
 * final HTTP status and logs exactly one audit line. Every JSON body written by `service` first
 * passes through `decorateFailure`, which attaches the ECID bound for the request.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.audit.AuditState;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.ords.mcp.audit.McpRequestCorrelation;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Handles a single HTTP request at the ORDS MCP endpoint.
 */
public class McpRequestHandler {

    /**
     * Receives all messages about parse failures, invalid params, unknown tools and tool failures,
     * plus the terminal audit line.
     */
    private final Log log;
    private final McpToolRegistry toolRegistry;
    /**
     * Required non-null, because it is passed to every `McpRequestCorrelation.bind` call in
     * `seedAudit`, `decorateFailure` and `logTerminalAudit`.
     */
    private final ECIDs ecids;

    public McpRequestHandler(Log log, McpToolRegistry toolRegistry, ECIDs ecids) {
        this.log = log;
        this.toolRegistry = toolRegistry;
        this.ecids = Objects.requireNonNull(ecids, "ecids");
    }

    /**
     * Each gate returns early after setting a status, so later gates assume the earlier ones
     * passed. For example, `handle` relies on `method` already being non-null.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final AuditState audit = AuditState.create();
        seedAudit(request, audit);
        try {
            // Authentication is checked before the method or any header, so an unauthenticated
            // request of any kind gets 401 and is audited as DENIED.
            if (request.getUserPrincipal() == null) {
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // ALLOWED is recorded here but can be overwritten with DENIED later by the Origin
            // check or by a tool authorization failure.
            audit.recordAuthorization(AuditState.Authorization.ALLOWED);
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                methodNotAllowed(response);
                return;
            }
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                methodNotAllowed(response);
                return;
            }
            // A failed Accept check sets 406 directly rather than calling `sendError`, so the
            // response has no body.
            if (!acceptsMcp(request.getHeader("Accept"))) {
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                return;
            }
            if (!McpOriginValidator.hasValidOrigin(request)) {
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            final JsonStructure payload;
            // The reader is closed by try-with-resources on both the success and the parse-failure
            // path. JSON-P reports malformed input as runtime exceptions, and these become a
            // JSON-RPC parse error sent with HTTP 200.
            try (JsonReader reader = Json.createReader(request.getReader())) {
                try {
                    payload = reader.read();
                } catch (RuntimeException e) {
                    log.info(McpMessages.format("MCP_REQUEST_PARSE_INFO", throwableMessage(e)));
                    writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.parseError(), request));
                    return;
                }
            }
            // A top-level JSON array is a JSON-RPC batch, which is rejected as a whole without
            // looking at its elements.
            if (payload.getValueType() == JsonValue.ValueType.ARRAY) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.batchRejected(), request));
                return;
            }
            if (payload.getValueType() != JsonValue.ValueType.OBJECT) {
                writeJson(response, HttpServletResponse.SC_OK,
                        decorateFailure(JsonRpcSupport.invalidRequest(null, McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            final JsonObject message = payload.asJsonObject();
            if (!JsonRpcSupport.isJsonRpc(message)) {
                writeJson(response, HttpServletResponse.SC_OK,
                        decorateFailure(JsonRpcSupport.invalidRequest(JsonRpcSupport.id(message), McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            // An invalid request id is not echoed back; the error carries a null id.
            if (JsonRpcSupport.hasInvalidRequestId(message)) {
                writeJson(response, HttpServletResponse.SC_OK,
                        decorateFailure(JsonRpcSupport.invalidRequest(null, McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            final JsonValue id = JsonRpcSupport.id(message);
            // A message the client sends as a JSON-RPC response only needs an acceptable
            // protocol-version header. It is never dispatched.
            if (JsonRpcSupport.isResponse(message)) {
                if (!hasRecognizedProtocolVersionHeader(request)) {
                    handleMissingProtocolVersion(response, request, id);
                    return;
                }
                // Client responses are acknowledged with 202 and no body.
                response.setStatus(HttpServletResponse.SC_ACCEPTED);
                return;
            }
            final String method = JsonRpcSupport.method(message);
            if (method == null) {
                writeJson(response, HttpServletResponse.SC_OK,
                        decorateFailure(JsonRpcSupport.invalidRequest(id, McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            // The method is recorded in the audit before the version check, so even a request
            // rejected for its protocol header is attributed to its method.
            audit.recordRequestPhase(method);
            // `initialize` is exempt because it negotiates the version in its body. For every
            // other method, an absent header passes and only a present but unsupported value
            // fails.
            if (!"initialize".equals(method) && !hasRecognizedProtocolVersionHeader(request)) {
                handleMissingProtocolVersion(response, request, id);
                return;
            }
            // Only `notifications/initialized` is accepted as a notification (202). The three
            // methods that need an id get 400 with a JSON-RPC error carrying a null id. Any other
            // notification gets 400 with no body.
            if (JsonRpcSupport.isNotificationShape(message)) {
                if (acceptsNotification(method)) {
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    return;
                }
                if (requiresRequestId(method)) {
                    writeJson(response, HttpServletResponse.SC_BAD_REQUEST,
                            decorateFailure(JsonRpcSupport.invalidRequest(null, McpMessages.from("INVALID_REQUEST").toString()), request));
                    return;
                }
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            try {
                // `handle` returns null only for `notifications/initialized`, which this path
                // reaches when that notification is sent with an id. It is still answered with
                // 202.
                final JsonObject reply = handle(message, request, audit);
                if (reply == null) {
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    return;
                }
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(reply, request));
                return;
            } catch (McpInvalidParamsException e) {
                log.info(McpMessages.from("MCP_REQUEST_INVALID_PARAMS_INFO").toString());
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidParams(id, e.getMessage()), request));
                return;
            } catch (McpToolAuthorizationException e) {
                // Tool-level authorization denial is surfaced only as a 403; the detailed
                // reason is not sent to the client.
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } finally {
            // Runs on every return and on any thrown exception, so the audit always records
            // whatever status the response holds at that point.
            audit.recordHttpStatus(response.getStatus());
            logTerminalAudit(request, audit);
        }
    }

    /**
     * Emits one terminal audit line per HTTP request, after the response status has been
     * recorded.
     *
     * <p>The ECID {@link RequestLogContext} attribute is rebound to this request's ECID while
     * emitting, so the record lands under the correct correlation id, and is restored to its
     * prior value afterwards.
     */
    private void logTerminalAudit(HttpServletRequest request, AuditState audit) {
        final String previous = RequestLogContext.getAttribute("ecid");
        // Binding is called again here, as it is in `seedAudit` and `decorateFailure`, each time
        // with the same request and `ecids`.
        final ECID ecid = McpRequestCorrelation.bind(request, ecids);
        try {
            RequestLogContext.setAttribute("ecid", ecid.toString());
            log.fine(audit.serviceAuditMessage());
        } finally {
            RequestLogContext.setAttribute("ecid", previous);
        }
    }

    /**
     * Seed the audit fields known up front: HTTP method, OAuth mode, and ECID.
     */
    private void seedAudit(HttpServletRequest request, AuditState audit) {
        audit.recordHttpMethod(request.getMethod());
        audit.recordOauthMode(McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_MODE));
        // Bind the ECID for this request.
        McpRequestCorrelation.bind(request, ecids);
    }

    /**
     * `notifications/initialized` is the only notification acknowledged. Any other method sent
     * without an id is refused.
     */
    private boolean acceptsNotification(String method) {
        return "notifications/initialized".equals(method);
    }

    private boolean requiresRequestId(String method) {
        return "initialize".equals(method)
                || "tools/list".equals(method)
                || "tools/call".equals(method);
    }

    private boolean acceptsMcp(String accept) {
        if (accept == null) {
            return false;
        }
        final String lowerCase = accept.toLowerCase(Locale.ROOT);
        return lowerCase.contains("application/json")
                && lowerCase.contains("text/event-stream");
    }

    private boolean hasRecognizedProtocolVersionHeader(HttpServletRequest request) {
        final String header = request.getHeader("MCP-Protocol-Version");
        return header == null || McpSettings.isSupportedProtocolVersion(header);
    }

    /**
     * Maps an absent header to the lowest supported version, keeps a supported header as is, and
     * maps an unsupported one to null. For `tools/call` the null case cannot occur, because
     * `service` has already rejected unsupported headers.
     */
    private String resolvedProtocolVersionHeader(HttpServletRequest request) {
        final String header = request.getHeader("MCP-Protocol-Version");
        if (header == null) {
            return McpSettings.LOWEST_SUPPORTED_PROTOCOL_VERSION;
        }
        return McpSettings.isSupportedProtocolVersion(header) ? header : null;
    }

    /**
     * Returns the JSON-RPC response for a request, or {@code null} for an accepted notification.
     */
    private JsonObject handle(JsonObject request, HttpServletRequest servletRequest, AuditState audit) {
        // `method` is non-null here because `service` checks it first; a switch on a null string
        // would throw `NullPointerException`.
        final JsonValue id = JsonRpcSupport.id(request);
        final String method = JsonRpcSupport.method(request);
        return switch (method) {
            case "initialize" -> {
                // Absent params yield null, and `initialize` answers that with invalid params.
                // Non-object params throw, using the missing-protocol-version text as the message.
                final JsonObject initializeParams = paramsObject(request, McpMessages.from("MISSING_INITIALIZE_PROTOCOL_VERSION").toString());
                // The client name is recorded before `initialize` checks the protocol version, so
                // it is audited even when initialization is rejected.
                audit.recordClientName(initializeClientName(initializeParams));
                yield initialize(id, initializeParams);
            }
            case "notifications/initialized" -> null;
            // The registry's tool list is inserted into the template as a JSON literal under
            // `tools`.
            case "tools/list" -> JsonRpcSupport.result(id, JsonTextBlocks.objectTemplate("""
                {
                  "tools": %s
                }
                """, JsonTextBlocks.literal(toolRegistry.toolsList())));
            // Arguments are evaluated left to right, so a missing or non-object params throws
            // before the tool request context is built.
            case "tools/call" -> JsonRpcSupport.result(id,
                    callTool(paramsObject(request, McpMessages.from("MISSING_PARAMS").toString()),
                            McpToolRequestContext.of(servletRequest, resolvedProtocolVersionHeader(servletRequest), audit),
                            audit).toJson());
            default -> JsonRpcSupport.error(id, JsonRpcSupport.METHOD_NOT_FOUND, McpMessages.from("METHOD_NOT_FOUND").toString());
        };
    }

    /**
     * Leaves the absent-params case to the caller, which either rejects it or treats it as
     * missing. A present but non-object value such as `"params": []` always throws with the
     * caller's message.
     */
    private JsonObject paramsObject(JsonObject request, String invalidParamsMessage) {
        final JsonValue params = request.get("params");
        if (params == null) {
            return null;
        }
        if (params.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new McpInvalidParamsException(invalidParamsMessage);
        }
        return request.getJsonObject("params");
    }

    private void handleMissingProtocolVersion(HttpServletResponse response,
                                              HttpServletRequest request,
                                              JsonValue id) throws IOException {
        if (id == null) {
            // Without an id there is no JSON-RPC error to address, so the 400 has an empty body.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // A present id gets a JSON-RPC invalid-request error that names the `MCP-Protocol-Version`
        // header, sent with HTTP 400 rather than 200.
        writeJson(response, HttpServletResponse.SC_BAD_REQUEST,
                decorateFailure(JsonRpcSupport.invalidRequest(id, McpMessages.format("MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION", "MCP-Protocol-Version")), request));
    }

    /**
     * Decorates a JSON-RPC response body with the request's bound ECID; a null body passes
     * through unchanged.
     */
    private JsonObject decorateFailure(JsonObject responseBody, HttpServletRequest request) {
        if (responseBody == null) {
            return null;
        }
        return McpFailureResponseDecorator.decorate(responseBody, McpRequestCorrelation.bind(request, ecids));
    }

    /**
     * Rejects with invalid params, in order: missing params, then a name that is absent or not a
     * JSON string, then arguments that are present but not an object.
     */
    private McpToolResult callTool(JsonObject params, McpToolRequestContext context, AuditState audit) {
        if (params == null) {
            throw new McpInvalidParamsException(McpMessages.from("MISSING_PARAMS").toString());
        }
        final JsonValue nameValue = params.get("name");
        if (nameValue == null || nameValue.getValueType() != JsonValue.ValueType.STRING) {
            throw new McpInvalidParamsException(McpMessages.from("MISSING_TOOL_NAME").toString());
        }
        final String toolName = params.getString("name", null);
        final JsonValue argumentsValue = params.get("arguments");
        final JsonObject arguments;
        // Absent arguments become an empty object, so the validator still enforces `required`
        // against it.
        if (argumentsValue == null) {
            arguments = JsonTextBlocks.emptyObject();
        } else if (argumentsValue.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new McpInvalidParamsException(McpMessages.from("TOOL_ARGUMENTS_MUST_BE_OBJECT").toString());
        } else {
            arguments = params.getJsonObject("arguments");
        }
        // Record the tool name and arguments before validation or dispatch, so any later
        // failure can be attributed to the tool and its input.
        audit.recordToolInvocation(toolName, arguments);
        final McpTool tool = toolRegistry.tool(toolName);

        // An unknown tool is reported as a tool error result inside a successful JSON-RPC reply,
        // not as a JSON-RPC error.
        if (tool == null) {
            log.info(McpMessages.format("MCP_UNKNOWN_TOOL_INFO", toolName));
            return McpToolResult.errorText(McpMessages.format("UNKNOWN_TOOL", toolName));
        }

        // Only record the `database` audit field for tools whose input schema declares it.
        if (declaresDatabaseArgument(tool.definition())) {
            audit.recordDatabaseArgument(arguments);
        }
        // Validation runs before execution, so a tool never sees arguments that fail its declared
        // contract.
        try {
            McpToolInputContractValidator.validate(tool.definition(), arguments);
            return tool.execute(context, arguments);
        } catch (McpInvalidParamsException e) {
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", tool.definition().name(), throwableMessage(e)));
            throw e;
        } catch (IOException e) {
            log.warning(McpMessages.format("MCP_TOOL_EXECUTION_WARNING", tool.definition().name(), throwableMessage(e)));
            // A null exception message falls back to the generic execution-failed text.
            return McpToolResult.errorText(e.getMessage() == null ? McpMessages.from("TOOL_EXECUTION_FAILED").toString() : e.getMessage());
        } catch (McpToolAuthorizationException e) {
            // Authorization denials are not surfaced as a tool result body; they are
            // propagated to service(...) which converts them to a 403.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure becomes a tool error result. Its text is the exception
            // message, or the exception's simple class name when the message is null; for example,
            // a null-message `IllegalStateException` yields "IllegalStateException".
            log.severe(McpMessages.format("MCP_TOOL_EXECUTION_SEVERE", tool.definition().name(), throwableMessage(e)));
            return McpToolResult.errorText(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * A null or blank message falls back to the simple class name, so log lines never carry an
     * empty reason.
     */
    private static String throwableMessage(Throwable throwable) {
        final String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * True only when the input schema's `properties` object has a `database` key. A null
     * definition, null schema or missing `properties` gives false.
     */
    private static boolean declaresDatabaseArgument(McpToolDefinition definition) {
        final JsonObject properties = definition == null || definition.inputSchema() == null
                ? null
                : definition.inputSchema().getJsonObject("properties");
        return properties != null && properties.containsKey("database");
    }

    private JsonObject initialize(JsonValue id, JsonObject params) {
        // `getString` with a default returns null both when `protocolVersion` is absent and when
        // it is not a JSON string, so both cases get invalid params.
        final String requestedProtocolVersion = params == null ? null : params.getString("protocolVersion", null);

        // A missing protocolVersion is an invalid-params error.
        if (requestedProtocolVersion == null) {
            return JsonRpcSupport.invalidParams(id, McpMessages.from("MISSING_INITIALIZE_PROTOCOL_VERSION").toString());
        }

        // The version sent back is the negotiated one, which may differ from the requested one.
        final String negotiated = McpSettings.negotiateProtocolVersion(requestedProtocolVersion);

        return JsonRpcSupport.result(id, JsonTextBlocks.objectTemplate("""
            {
              "protocolVersion": %s,
              "capabilities": {
                "tools": {}
              },
              "serverInfo": {
                "name": "ORDS MCP",
                "version": %s
              }
            }
            """, JsonTextBlocks.literal(negotiated), JsonTextBlocks.literal(Version.INSTANCE.getVersion())));
    }

    private void methodNotAllowed(HttpServletResponse response) throws IOException {
        // `Allow` is set before `sendError`, so the header reaches the 405 response.
        response.setHeader("Allow", "POST");
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    private void writeJson(HttpServletResponse response, int status, JsonObject body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        // The encoding is set before `getWriter` is obtained, because a writer obtained first
        // would not use it.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body.toString());
    }

    /**
     * Reads the optional {@code params.clientInfo.name} claim of an MCP {@code initialize}
     * request from an already-parsed {@code params} object, returning it only when present and
     * a non-blank string. Anything else yields {@code null}, so the caller records nothing.
     */
    static String initializeClientName(JsonObject params) {
        if (params == null) {
            return null;
        }
        final JsonValue clientInfoValue = params.get("clientInfo");
        if (clientInfoValue == null || clientInfoValue.getValueType() != JsonValue.ValueType.OBJECT) {
            return null;
        }
        final JsonObject clientInfo = clientInfoValue.asJsonObject();
        // A `name` that is absent or not a string gives null here. A blank name such as `"  "` is
        // also turned into null.
        final String clientName = clientInfo.getString("name", null);
        return clientName == null || clientName.isBlank() ? null : clientName;
    }
}
