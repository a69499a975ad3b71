/*
 * An immutable value of five parts, created only through Builder. equals and hashCode use all five
 * parts, so identifiers can key maps and sets of data sources. toString joins the parts with '|'
 * and leaves the service out when it is null.
 */
package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * Names a data source: its pool, how the pool is used, and the schema (and database service) it
 * works in. Equal identifiers name the same data source.
 */
public final class DataSourceIdentifier {
    private final String pool;
    private final PoolType poolType;
    private final SchemaType schemaType;
    private final String schema;
    private final String service;

    private DataSourceIdentifier(Builder builder) {
        this.pool = builder.pool;
        this.poolType = builder.poolType;
        this.schemaType = builder.schemaType;
        this.schema = builder.schema;
        this.service = builder.service;
    }

    public static Builder builder(String pool) {
        return new Builder(pool);
    }

    public String pool() {
        return pool;
    }

    public PoolType poolType() {
        return poolType;
    }

    public SchemaType schemaType() {
        return schemaType;
    }

    /**
     * @return the schema, or null for the pool's own
     */
    public String schema() {
        return schema;
    }

    public String service() {
        return service;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        DataSourceIdentifier other = (DataSourceIdentifier) obj;
        // Enum parts compare by identity and strings with Objects.equals, so two null schemas or
        // two null services match.
        return Objects.equals(pool, other.pool) && poolType == other.poolType && schemaType == other.schemaType
                && Objects.equals(schema, other.schema) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pool, poolType, schemaType, schema, service);
    }

    @Override
    public String toString() {
        // Example: pool "default" with schema "hr" and service "svc" gives "default|<pool
        // type>|<schema type>|hr|svc". With a null schema the text "null" appears, and a null
        // service adds nothing.
        return pool + "|" + poolType + "|" + schemaType + "|" + schema + (service == null ? "" : "|" + service);
    }

    /**
     * Builds an identifier; the pool type defaults to LOCAL and the schema type to ORDS.
     */
    public static final class Builder {
        private final String pool;
        /**
         * These defaults hold only when the setter is not called; passing null to a setter stores
         * null.
         */
        private PoolType poolType = PoolType.LOCAL;
        private SchemaType schemaType = SchemaType.ORDS;
        private String schema;
        private String service;

        /**
         * The pool is fixed when the builder is created, and builder(pool) is the only way to get
         * one; a null pool is accepted.
         */
        private Builder(String pool) {
            this.pool = pool;
        }

        public Builder poolType(PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        public Builder schemaType(SchemaType schemaType) {
            this.schemaType = schemaType;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public DataSourceIdentifier build() {
            // Each build copies the builder's current values, so the builder can be reused and
            // later setter calls leave identifiers already built unchanged.
            return new DataSourceIdentifier(this);
        }
    }
}
