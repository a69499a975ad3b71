/*
 * Holds one chat model's settings as immutable values: a Builder copies its five fields into the
 * config when build() runs, and the Builder is filled either by hand through builder() or by
 * Jackson while reading JSON. Nothing here checks or fills in a value, so any property left unset
 * stays null on the built object.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.rag.enums.ChatModelFamily;

/**
 * The chat model section of the AI configuration: an OCI Generative AI chat model, its family
 * (inferred from the model name when unset), the compartment, the serving type and the profile of
 * the OCI configuration file that signs the calls (DEFAULT when unset).
 */
@JsonDeserialize(builder = ChatModelConfig.Builder.class)
public class ChatModelConfig {
    private final String modelName;
    private final ChatModelFamily chatModelFamily;
    private final String compartmentId;
    private final String servingType;
    private final String profile;

    /**
     * Copies the builder's fields once, so later calls on the same builder do not reach this
     * object.
     */
    private ChatModelConfig(Builder builder) {
        this.modelName = builder.modelName;
        this.chatModelFamily = builder.chatModelFamily;
        this.compartmentId = builder.compartmentId;
        this.servingType = builder.servingType;
        this.profile = builder.profile;
    }

    public String getModelName() {
        return modelName;
    }

    public ChatModelFamily getChatModelFamily() {
        return chatModelFamily;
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
     * With an empty prefix, Jackson maps each JSON property, such as modelName, to the builder
     * method of the same name and then calls build(). Each setter returns the builder so the calls
     * can chain.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String modelName;
        private ChatModelFamily chatModelFamily;
        private String compartmentId;
        private String servingType;
        private String profile;

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder chatModelFamily(ChatModelFamily chatModelFamily) {
            this.chatModelFamily = chatModelFamily;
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
         * May be called more than once; each call makes a new config from the builder's current
         * values.
         */
        public ChatModelConfig build() {
            return new ChatModelConfig(this);
        }
    }
}
