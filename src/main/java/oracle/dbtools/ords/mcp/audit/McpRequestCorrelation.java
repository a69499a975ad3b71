package oracle.dbtools.ords.mcp.audit;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.http.ecid.ECIDs;

/**
 * Ties an MCP request to its ECID, so its audit line, error replies and database session carry
 * the same id.
 */
public final class McpRequestCorrelation {

    private McpRequestCorrelation() {
    }

    /** The request's ECID, bound to the request on the first call. */
    public static ECID bind(HttpServletRequest request, ECIDs ecids) {
        return ecids.ecid(request);
    }
}
