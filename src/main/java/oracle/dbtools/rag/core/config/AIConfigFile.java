/*
 * Holds the two sections of the stored AI configuration, a chat model and an embedding model,
 * either of which may be null, and has no setters. Jackson reads it through the nested Builder,
 * whose unprefixed methods match the JSON property names. toBuilder copies both sections so that
 * one can be replaced while the other is kept.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = AIConfigFile.Builder.class)
public class AIConfigFile {
    private ChatModelConfig chatModel;
    private EmbeddingModelConfig embeddingModel;
    private AIConfigFile(Builder builder) {
        this.chatModel = builder.chatModel;
        this.embeddingModel = builder.embeddingModel;
    }

    public ChatModelConfig getChatModel() {
        return chatModel;
    }

    public EmbeddingModelConfig getEmbeddingModel() {
        return embeddingModel;
    }
    
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder{
        private ChatModelConfig chatModel;
        private EmbeddingModelConfig embeddingModel;
        
        public Builder() {
        
        }
        
        /**
         * Used by toBuilder. The section objects are shared, not cloned, so a rebuilt AIConfigFile
         * points at the same config instances.
         */
        private Builder(AIConfigFile original) {
            this.chatModel = original.chatModel;
            this.embeddingModel = original.embeddingModel;
        }

        public Builder chatModel(ChatModelConfig chatModel) {
            this.chatModel = chatModel;
            return this;
        }

        public Builder embeddingModel(EmbeddingModelConfig embeddingModel) {
            this.embeddingModel = embeddingModel;
            return this;
        }
        
        public AIConfigFile build() {
            return new AIConfigFile(this);
        }
    }
    
    public static Builder builder() {
        return new Builder();
    }
    public Builder toBuilder() {
        return new Builder(this);
    }
}
