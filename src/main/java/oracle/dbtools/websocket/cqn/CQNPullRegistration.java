package oracle.dbtools.websocket.cqn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Registers queries for change notification by pulling: each registered query runs again on a
 * fresh connection of its schema at a fixed interval, and its subscribers get its rows whenever
 * they change.
 */
public class CQNPullRegistration {

    private final Log log;
    private final long intervalMillis;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "baas-realtime-pull");
        thread.setDaemon(true);
        return thread;
    });

    CQNPullRegistration(Log log, long intervalMillis) {
        this.log = log;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Runs the query once (so a query that fails is refused here) and schedules its pulls.
     *
     * @param onEmpty told when a pull finds that the listener has no subscriber left
     */
    QueryListener registerQuery(Supplier<Connection> connections, QueryInfo query, Consumer<QueryListener> onEmpty)
            throws SQLException {
        QueryListener listener = new QueryListener(query);
        try (Connection conn = connections.get()) {
            listener.pull(conn);
        }
        listener.pulling = scheduler.scheduleWithFixedDelay(() -> {
            try (Connection conn = connections.get()) {
                listener.pull(conn);
            } catch (Exception e) {
                log.warning("Pull of registered query failed: " + e.getMessage());
            }
            if (listener.getBroadcastService().isEmpty()) {
                onEmpty.accept(listener);
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        return listener;
    }

    /**
     * Stops the pulls of the listener's query.
     */
    void unregisterQuery(Supplier<Connection> connections, QueryListener listener) throws SQLException {
        listener.pulling.cancel(false);
    }

    void shutdown() {
        scheduler.shutdownNow();
    }
}
