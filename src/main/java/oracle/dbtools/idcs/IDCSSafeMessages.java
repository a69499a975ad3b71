package oracle.dbtools.idcs;

/**
 * The texts about IDCS calls: log lines that carry statuses but no upstream detail, and the
 * client-safe message for each status a client may see.
 */
public final class IDCSSafeMessages {

    private IDCSSafeMessages() {
    }

    public static String operationFailed(String operation, int upstreamStatus, int status) {
        return "IDCS operation " + operation + " failed: upstream status " + upstreamStatus
                + ", client status " + status;
    }

    public static String operationError(String operation) {
        return "IDCS operation " + operation + " failed with an unexpected error";
    }

    public static String clientMessage(int status) {
        switch (status) {
        case 400:
            return "Invalid request";
        case 401:
            return "Not authorized by the identity service";
        case 403:
            return "Forbidden by the identity service";
        case 404:
            return "Not found in the identity service";
        default:
            return "Identity service error";
        }
    }
}
