/*
 * Collects per-request audit facts through a series of record calls and renders them as one "[MCP]
 * key=value" line. The facts are HTTP method, OAuth mode, tool or request phase, optional
 * database, client model and name, authorization outcome and HTTP status. Instances come only from
 * create(), are mutable, and leave every field null until it is recorded, except the client name
 * placeholder. recordAuthorization must run before serviceAuditMessage, which reads the
 * authorization value directly. recordToolInvocation and recordRequestPhase write the same tool
 * field, so whichever runs last appears in the message.
 */
package oracle.dbtools.ords.mcp.audit;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Objects;

public final class AuditState
{
    public enum Authorization
    {
        ALLOWED("allowed"),
        DENIED("denied");

        private final String value;

        Authorization(String value)
        {
            this.value = value;
        }

        String value()
        {
            return value;
        }
    }

    /**
     * Starts as a placeholder and is replaced only by a non-blank name passed to recordClientName.
     */
    private String clientName = "UNKNOWN-MCP-CLIENT";
    private String clientModel;

    private String httpMethod;
    private String oauthMode;

    private String toolName;
    private String database;
    /**
     * Set only by recordDatabaseArgument; once set, the message always has a database entry, shown
     * as "null" when no database string was found.
     */
    private boolean includeDatabase;

    private Authorization authorization;
    private Integer httpStatus;

    public static AuditState create()
    {
        return new AuditState();
    }

    private AuditState()
    {
    }

    public void recordToolInvocation(String toolName, JsonObject arguments)
    {
        this.toolName = toolName;
        // The model is used only when "model" holds a non-blank JSON string; otherwise the
        // placeholder applies, so {"model": 5} gives "UNKNOWN-LLM".
        this.clientModel = defaultValue(firstString(arguments, "model"),
            "UNKNOWN-LLM");
    }

    public void recordDatabaseArgument(JsonObject arguments)
    {
        includeDatabase = true;
        database = firstString(arguments, "database");
    }

    public void recordHttpMethod(String httpMethod)
    {
        this.httpMethod = httpMethod;
    }

    public void recordOauthMode(String oauthMode)
    {
        this.oauthMode = oauthMode;
    }

    public void recordRequestPhase(String phase)
    {
        this.toolName = phase;
    }

    public void recordAuthorization(Authorization authorization)
    {
        // Null is rejected when recorded, so a recorded outcome always renders as "allowed" or
        // "denied".
        this.authorization = Objects.requireNonNull(authorization,
            "authorization");
    }

    public void recordHttpStatus(int httpStatus)
    {
        this.httpStatus = httpStatus;
    }

    public String toolName()
    {
        return toolName;
    }

    public String clientModel()
    {
        return clientModel;
    }

    public void recordClientName(String clientName)
    {
        // Null or blank input is ignored, so an earlier name or the placeholder stays.
        if (clientName != null && !clientName.isBlank())
        {
            this.clientName = clientName;
        }
    }

    public String clientName()
    {
        return clientName;
    }

    // Human-readable audit message.
    public String serviceAuditMessage()
    {
        // Field order is fixed; for example, with only method GET and ALLOWED recorded: "[MCP]
        // httpMethod=GET oauthMode=null tool=null clientModel=null clientName=UNKNOWN-MCP-CLIENT
        // authorization=allowed httpStatus=null".
        StringBuilder builder = new StringBuilder("[MCP]")
            .append(" httpMethod=")
            .append(render(httpMethod))
            .append(" oauthMode=")
            .append(render(oauthMode))
            .append(" tool=")
            .append(render(toolName));

        if (includeDatabase)
        {
            builder.append(" database=").append(render(database));
        }

        builder.append(" clientModel=")
            .append(render(clientModel))
            .append(" clientName=")
            .append(render(clientName))
            .append(" authorization=")
            .append(authorization.value())
            .append(" httpStatus=")
            .append(render(httpStatus));
        return builder.toString();
    }

    private static String render(String value)
    {
        // Blank strings render as "null" just like absent ones, so "  " and null look identical in
        // the message.
        return value != null && !value.isBlank() ? value : "null";
    }

    private static String render(Integer value)
    {
        return value == null ? "null" : value.toString();
    }

    private static String defaultValue(String value, String defaultValue)
    {
        return value != null && !value.isBlank() ? value : defaultValue;
    }

    /**
     * Returns the first listed key whose value is a non-blank JSON string, skipping numbers,
     * objects and blank strings; null arguments or keys yield null.
     */
    private static String firstString(JsonObject arguments, String... keys)
    {
        if (arguments == null || keys == null)
        {
            return null;
        }
        for (String key : keys)
        {
            JsonValue value = arguments.get(key);
            if (value != null && value.getValueType() == JsonValue.ValueType.STRING)
            {
                String text = arguments.getString(key, null);
                if (text != null && !text.isBlank())
                {
                    return text;
                }
            }
        }
        return null;
    }
}
