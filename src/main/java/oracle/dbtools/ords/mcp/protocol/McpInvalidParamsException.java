package oracle.dbtools.ords.mcp.protocol;

/**
 * The params or tool arguments of a request are refused; answered with the JSON-RPC invalid
 * params error.
 */
public class McpInvalidParamsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public McpInvalidParamsException(String message) {
        super(message);
    }
}
