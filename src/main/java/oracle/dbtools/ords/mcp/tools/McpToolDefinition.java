/*
 * Collects a tool's name, description, input schema and annotations through the nested builder,
 * and renders them as a {@code tools/list} entry with toJson. build() passes the builder to the
 * private constructor, which is where required members are checked. The registry keys each tool by
 * name(), and inputSchema() exposes the schema that describes a call's arguments.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Objects;

/**
 * The name, description, input schema and annotations of a tool, as {@code tools/list} lists it.
 */
public final class McpToolDefinition {

    private final String name;
    private final String description;
    private final JsonObject inputSchema;
    private final JsonObject annotations;

    /**
     * Only name and inputSchema are required. A missing one throws NullPointerException whose
     * message is the field name, such as "name". Description and annotations may stay null.
     */
    private McpToolDefinition(Builder builder) {
        this.name = Objects.requireNonNull(builder.name, "name");
        this.description = builder.description;
        this.inputSchema = Objects.requireNonNull(builder.inputSchema, "inputSchema");
        this.annotations = builder.annotations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String name() {
        return name;
    }

    public JsonObject inputSchema() {
        return inputSchema;
    }

    /** The tool's entry in the {@code tools/list} result. */
    public JsonObject toJson() {
        // Members come out in the order name, description, inputSchema, annotations, and null
        // optional members are left out rather than written as JSON null. For example, name "x"
        // with schema {} gives {"name":"x","inputSchema":{}}.
        JsonObjectBuilder json = Json.createObjectBuilder().add("name", name);
        if (description != null) {
            json.add("description", description);
        }
        json.add("inputSchema", inputSchema);
        if (annotations != null) {
            json.add("annotations", annotations);
        }
        return json.build();
    }

    /**
     * Builds a {@link McpToolDefinition}.
     */
    public static final class Builder {
        /**
         * Each field stays null until its setter is called, and calling a setter again keeps the
         * last value. Each build() makes a new definition holding the same JsonObject references.
         */
        private String name;
        private String description;
        private JsonObject inputSchema;
        private JsonObject annotations;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder inputSchema(JsonObject inputSchema) {
            this.inputSchema = inputSchema;
            return this;
        }

        public Builder annotations(JsonObject annotations) {
            this.annotations = annotations;
            return this;
        }

        public McpToolDefinition build() {
            return new McpToolDefinition(this);
        }
    }
}
