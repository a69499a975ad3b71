/*
 * Runs one registered query and keeps its last rows as a JSON array, so each later pull can tell
 * whether the result changed. When it did, the listener's own broadcast service sends the new rows
 * to the sessions subscribed to the query. The pulling future is set by the registration that
 * schedules the pulls.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.ScheduledFuture;

/**
 * A registered query: its subscribers and the rows it answered last, to tell when they change.
 */
public class QueryListener {

    private final QueryInfo query;
    private final BroadcastService broadcastService = new BroadcastService();
    private JsonArray rows;
    ScheduledFuture<?> pulling;

    QueryListener(QueryInfo query) {
        this.query = query;
    }

    public BroadcastService getBroadcastService() {
        return broadcastService;
    }

    /**
     * Runs the query and, when its rows differ from the last run, sends them to the subscribers.
     * The first run only records them.
     */
    void pull(Connection conn) throws SQLException {
        JsonArray current = run(conn);
        // Null rows mean no earlier run, so the first pull only records a baseline: an empty
        // result followed by [{"ID":1000,...}] broadcasts, but the first result never does.
        // Equality covers the whole array, so a change in row order alone also counts as a change.
        boolean changed = rows != null && !rows.equals(current);
        rows = current;
        if (changed) {
            broadcastService.broadcast(query, current);
        }
    }

    private JsonArray run(Connection conn) throws SQLException {
        JsonArrayBuilder result = Json.createArrayBuilder();
        try (PreparedStatement stmt = conn.prepareStatement(query.getQuery()); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JsonObjectBuilder row = Json.createObjectBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value == null) {
                        row.addNull(meta.getColumnLabel(i));
                    } else if (value instanceof Number) {
                        // Each Number becomes a JSON number through its decimal text, so an
                        // integer 1000 is sent as 1000, not as the string "1000".
                        row.add(meta.getColumnLabel(i), new BigDecimal(value.toString()));
                    } else {
                        row.add(meta.getColumnLabel(i), value.toString());
                    }
                }
                result.add(row);
            }
        }
        return result.build();
    }
}
