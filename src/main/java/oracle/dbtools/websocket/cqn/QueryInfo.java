package oracle.dbtools.websocket.cqn;

/**
 * A query that clients subscribe to. Two subscriptions of equal queries share one registration.
 */
public interface QueryInfo {

    /**
     * @return the schema alias the query runs in
     */
    String getSchema();

    /**
     * @return the SQL text of the query
     */
    String getQuery();

    /**
     * @return the subscription message the query came from
     */
    Object getPayload();
}
