package oracle.dbtools.ords.mcp.tools;

/**
 * The caller may not use what a tool call names (for example a database); answered with 403.
 */
public class McpToolAuthorizationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public McpToolAuthorizationException(String message) {
        super(message);
    }
}
