package oracle.dbtools.websocket.baas;

import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.websocket.cqn.QueryInfo;

/**
 * A query subscribed by a BAAS realtime client: the SQL text in the "query" field of its
 * subscription message, run in the schema of the socket. Equal when schema and SQL text are equal,
 * whatever the client's queryId.
 */
public class BAASQuery implements QueryInfo {

    private final String schema;
    private final JsonObject payload;
    private final String query;

    private BAASQuery(String schema, JsonObject payload) {
        this.schema = schema;
        this.payload = payload;
        this.query = payload.getString("query", "");
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BAASQuery && schema.equals(((BAASQuery) other).schema)
                && query.equals(((BAASQuery) other).query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, query);
    }

    /**
     * Builds a {@link BAASQuery}.
     */
    public static class Builder {

        private String schema;
        private JsonObject payload;

        public Builder setSchema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder setPayload(JsonObject payload) {
            this.payload = payload;
            return this;
        }

        public BAASQuery build() {
            return new BAASQuery(schema, payload);
        }
    }
}
