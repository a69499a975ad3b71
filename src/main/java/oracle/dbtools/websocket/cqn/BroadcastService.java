package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.Session;

/**
 * The sessions subscribed to one query, a session once for each of its subscriptions to it, and
 * the sending of the query's rows to them.
 */
public class BroadcastService {

    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    public void registerClient(Session session) {
        sessions.add(session);
    }

    public void removeClient(Session session) {
        sessions.remove(session);
    }

    public boolean isEmpty() {
        return sessions.isEmpty();
    }

    /**
     * Sends {"queryId": id, "data": rows} for each of a session's subscriptions (its "subscriptions"
     * user property, keyed by queryId) to this query. Sessions that are closed or fail are dropped.
     */
    void broadcast(QueryInfo query, JsonArray rows) {
        for (Session session : new LinkedHashSet<>(sessions)) {
            try {
                Map<?, ?> subscriptions = (Map<?, ?>) session.getUserProperties().get("subscriptions");
                for (Map.Entry<?, ?> subscription : subscriptions.entrySet()) {
                    if (query.equals(subscription.getValue())) {
                        String message = Json.createObjectBuilder()
                                .add("queryId", (Integer) subscription.getKey())
                                .add("data", rows).build().toString();
                        synchronized (session) {
                            session.getBasicRemote().sendText(message);
                        }
                    }
                }
            } catch (Exception e) {
                sessions.removeAll(List.of(session));
            }
        }
    }
}
