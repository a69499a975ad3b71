/*
 * Base type for embedding configurations. Jackson reads the modelProvider property to pick the
 * subclass, "local" or "oci". Because visible is set, the value is also passed to the subclass
 * builder, so getModelProvider returns what the file holds.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property="modelProvider",visible=true)
@JsonSubTypes({
    @JsonSubTypes.Type(value=EmbeddingLocalModelConfig.class, name="local"),
    @JsonSubTypes.Type(value=EmbeddingOciModelConfig.class, name="oci")
})
public abstract class EmbeddingModelConfig{
    final String modelProvider;
    
    protected EmbeddingModelConfig(Builder<?> builder) {
        this.modelProvider = builder.modelProvider;
    }
    
    public String getModelProvider() {
        return this.modelProvider;
    }

    // Self-typed builder: T is the concrete builder, so self lets the setters here return the
    // subclass type.
    abstract static class Builder<T extends Builder<T>>{
        private String modelProvider;
        
       
        @JsonAlias("modelProvider")
        public T modelProvider(String modelProvider) {
            this.modelProvider = modelProvider;
            return self();
        }

        protected abstract T self();
        abstract EmbeddingModelConfig build();
    }
}
