package oracle.dbtools.http.forwarding;

/**
 * The rewrite for query filtering.
 */
public class QueryFilteringRewrite {
}
