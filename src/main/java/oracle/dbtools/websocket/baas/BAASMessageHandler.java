/*
 * Handles text messages on one websocket session that subscribe to or unsubscribe from registered
 * queries. Each JSON message carries a status and a queryId. Subscriptions go through the shared
 * QueryRegistrations and are tracked per session in a map keyed by queryId, which is also stored
 * in the session's user properties under subscriptions. Each handled request gets a JSON reply
 * with either success or an error, and closing the session tries to remove every remaining
 * listener.
 */
package oracle.dbtools.websocket.baas;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.cqn.QueryInfo;
import oracle.dbtools.websocket.cqn.QueryRegistrations;
import oracle.dbtools.websocket.handlers.MessageHandlerBase;

public class BAASMessageHandler extends MessageHandlerBase<String> {

  private final Log log;
  private final QueryRegistrations registrations;
  private final HashMap<Integer, QueryInfo> subscriptions;

  public BAASMessageHandler(Session session,
                            QueryRegistrations registrations,
                            Log log) {

    super(session);
    this.registrations = registrations;
    this.log        = log;
    this.subscriptions = new HashMap<>();
    // The same map instance is put into the session, so later changes made here are visible
    // through the session's user properties.
    session.getUserProperties().put("subscriptions", subscriptions);
  }

  @Override
  public void onClose(CloseReason closeReason) {
    log.info("handler close: " + closeReason.toString());
    // Entries whose listener removal fails stay in the map; only successful removals are dropped.
    Iterator<Map.Entry<Integer, QueryInfo>> iterator = subscriptions.entrySet().iterator();
    while(iterator.hasNext()) {
      QueryInfo query = iterator.next().getValue();
      if(removeQueryListener(query)) {
        iterator.remove();
      }
    }
  }

  @Override
  public void onError(Throwable throwable) {
    log.info("handler error:: " + throwable.getMessage());
  }

  @Override
  public void onMessage(String message) {
    JsonObject  object = Json.createReader(new StringReader(message)).readObject();
    // Only status 1 subscribes; any other number, including 0, is treated as an unsubscribe.
    if(object.getInt("status") == 1) {
      doSubscribe(object);
    } else {
      doUnsubscribe(object);
    }
  }

  private void respondBack(String message) {
    try {
      // Sending is synchronous on the basic remote; an IOException is logged and the reply is
      // dropped rather than rethrown.
      session.getBasicRemote().sendText(message);
    } catch (IOException e) {
      log.severe("Failed to respond: " + e.getMessage());
    }
  }

  private void doSubscribe(JsonObject queryObject) {
    int queryId;
    try {
      queryId = queryObject.getInt("queryId");
    } catch (NullPointerException e) {
      String response = "{\"error\": \"Missing QueryId\"}";
      respondBack(response);
      return;
    }

    if(subscriptions.containsKey(queryId)) {
      String response = "{\"error\": \"Query already subscribed\", \"queryId\": %d}".formatted(queryId);
      respondBack(response);
      return;
    }

    String response;
      // The query is recorded only after registerClient returns, so a failed registration leaves
      // no entry behind.
      try(Connection conn = registrations.getConnection()) {
        QueryInfo query = new BAASQuery.Builder().setSchema(registrations.getSchema()).setPayload(queryObject).build();
        registrations.registerClient(query, session);
        subscriptions.put(queryId, query);
        response = "{\"success\": 1, \"queryId\": %d}".formatted(queryId);
      } catch (SQLException | ExecutionException e) {
        response = "{\"error\": \"Failed to subscribe to Query\", \"queryId\": %d}".formatted(queryId);
        log.info("subscribe exception:: " + queryId);
        log.info(e);
      }
    respondBack(response);
  }

  private void doUnsubscribe(JsonObject queryObject) {
    int queryId;
    QueryInfo query;
    try {
      queryId = queryObject.getInt("queryId");
      query = subscriptions.get(queryId);
      if( query == null ) {
        // An unknown queryId is turned into the same exception as a missing one, so both get the
        // query not found reply.
        throw new NullPointerException("Query: %d Not Found".formatted(queryId));
      }
    } catch (NullPointerException e) {
      log.fine(e.getMessage());
      String response = "{\"error\": \"query not found\"}";
      respondBack(response);
      return;
    }

    String response;
    if(removeQueryListener(query)) {
      subscriptions.remove(queryId);
      response = "{\"success\": 1, \"queryId\": %d}".formatted(queryId);
    } else {
      response = "{\"error\": \"Failed to unsubscribe from Query\", \"queryId\": %d}".formatted(queryId);
    }
    respondBack(response);
  }

  private boolean removeQueryListener(QueryInfo query) {
    // The queryId is read back from the query's payload only for the failure log.
    int queryId = ((JsonObject)query.getPayload()).getInt("queryId");
    boolean removed = registrations.removeClient(query, session);
    if(!removed) {
      log.info("unsubscribe exception:: " + queryId);
    }
    return removed;
  }
}
