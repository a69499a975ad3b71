/*
 * Adds the OCI-specific settings to the embedding model configuration. Its builder extends the
 * parent builder, so one chain of calls sets both the inherited properties and the four declared
 * here. build() hands the whole builder to the parent constructor before this class copies its own
 * fields. Values are stored as given, with no trimming or checks, so the serving type stays a raw
 * string.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Chosen when modelProvider is "oci": an OCI Generative AI embedding model, the compartment it is
 * billed to, its serving type ("on-demand" or "dedicated") and the profile of the OCI
 * configuration file that signs the calls (DEFAULT when unset).
 */
@JsonDeserialize(builder = EmbeddingOciModelConfig.Builder.class)
public class EmbeddingOciModelConfig extends EmbeddingModelConfig {
    private final String modelName;
    private final String compartmentId;
    private final String servingType;
    private final String profile;

    private EmbeddingOciModelConfig(Builder builder) {
        // The parent constructor reads the inherited values, such as the model provider, from the
        // same builder before this class copies its own.
        super(builder);
        this.modelName = builder.modelName;
        this.compartmentId = builder.compartmentId;
        this.servingType = builder.servingType;
        this.profile = builder.profile;
    }

    public String getModelName() {
        return modelName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getServingType() {
        return servingType;
    }

    public String getProfile() {
        return profile;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson uses this builder, with method names equal to the JSON property names.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder extends EmbeddingModelConfig.Builder<Builder> {
        private String modelName;
        private String compartmentId;
        private String servingType;
        private String profile;

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder servingType(String servingType) {
            this.servingType = servingType;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Returns this instance as the Builder type that the parent builder is parameterized with.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public EmbeddingOciModelConfig build() {
            return new EmbeddingOciModelConfig(this);
        }
    }
}
