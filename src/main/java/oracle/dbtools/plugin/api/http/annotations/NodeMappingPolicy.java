package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a servlet may be reached through a node (schema) URL mapping; see
 * {@link NodeMappingSupport}.
 */
public enum NodeMappingPolicy {
    /**
     * The servlet serves only requests that no schema mapping resolves.
     */
    NOT_ALLOWED
}
