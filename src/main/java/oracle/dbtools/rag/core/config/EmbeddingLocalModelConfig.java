/*
 * Embedding configuration for a locally run model, chosen when the modelProvider property is
 * "local". It adds a model path, a tokenizer path and a pooling mode name to the provider field
 * inherited from EmbeddingModelConfig. EmbeddingModelFactory passes these three values straight to
 * OnnxEmbeddingModel.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = EmbeddingLocalModelConfig.Builder.class)
public class EmbeddingLocalModelConfig extends EmbeddingModelConfig{
   private String modelPath;
   private String tokenizerPath;
   /**
    * Stored as text and converted with PoolingMode.valueOf only when the model is built, so an
    * invalid name is not caught while the file is loaded.
    */
   private String poolingMode;
   
   private EmbeddingLocalModelConfig(Builder builder) {
       super(builder);
       this.modelPath=builder.modelPath;
       this.tokenizerPath=builder.tokenizerPath;
       this.poolingMode=builder.poolingMode;
   }
   
   public String getModelPath() {
       return this.modelPath;
   }

   public String getTokenizerPath() {
       return this.tokenizerPath;
   }

   public String getPoolingMode() {
       return this.poolingMode;
   }

   public static Builder builder() {
       return new Builder();
   }
   
   @JsonPOJOBuilder(withPrefix = "")
   public static class Builder extends EmbeddingModelConfig.Builder<Builder>{
       private String modelPath;
       private String tokenizerPath;
       private String poolingMode;
       
       public Builder modelPath(String modelPath) {
           this.modelPath=modelPath;
           return this;
       }

       public Builder tokenizerPath(String tokenizerPath) {
           this.tokenizerPath=tokenizerPath;
           return this;
       }

       public Builder poolingMode(String poolingMode) {
           this.poolingMode=poolingMode;
           return this;
       }

       /**
        * Returns the concrete builder, so inherited modelProvider calls chain on into this type's
        * setters.
        */
       @Override
       protected Builder self() {
           return this;
       }
       
       @Override
       public EmbeddingLocalModelConfig build() {
           return new EmbeddingLocalModelConfig(this);
       }
   }
}
