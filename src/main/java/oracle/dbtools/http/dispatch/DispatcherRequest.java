package oracle.dbtools.http.dispatch;

/**
 * The request attributes the dispatcher reads.
 */
public final class DispatcherRequest {

    private DispatcherRequest() {
    }

    /**
     * The host of the tenant that the request is for.
     */
    public static final String TARGET_TENANT_MAPPING_IDENTIFIER = DispatcherRequest.class.getName() + ".tenant";
}
