/*
 * Builds a LangChain4j EmbeddingModel by the concrete subclass of its EmbeddingModelConfig. An OCI
 * config goes to an OciEmbeddingModel builder with an auth provider and optional message
 * consumers. A local config goes to an OnnxEmbeddingModel loaded from a model path and a tokenizer
 * path. Any other subclass fails with an IllegalStateException whose text comes from UtilMessages.
 */
package oracle.dbtools.rag.core;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.OnnxEmbeddingModel;
import dev.langchain4j.model.embedding.onnx.PoolingMode;

import java.util.function.Consumer;

import oracle.dbtools.rag.core.config.EmbeddingLocalModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.utils.OciAuthUtils;
import oracle.dbtools.rag.utils.UtilMessages;

final class EmbeddingModelFactory {
    private EmbeddingModelFactory() {
    }

    static EmbeddingModel create(EmbeddingModelConfig config) {
        // This overload passes null for both consumers, so the OCI builder gets no verbose or
        // error sinks.
        return create(config, null, null);
    }

    static EmbeddingModel create(
            EmbeddingModelConfig config,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer) {
        // A null config yields null, as in ChatModelFactory.create.
        if (config == null) {
            return null;
        }
        if (config instanceof EmbeddingOciModelConfig ociModelConfig) {
            return createOciEmbeddingModel(ociModelConfig, verboseConsumer, errorConsumer);
        }
        if (config instanceof EmbeddingLocalModelConfig localModelConfig) {
            return createLocalEmbeddingModel(localModelConfig);
        }
        throw new IllegalStateException(UtilMessages.format("UNSUPPORTED_EMBEDDING_MODEL_CONFIG", config.getClass().getName()));
    }

    private static EmbeddingModel createOciEmbeddingModel(
            EmbeddingOciModelConfig ociModelConfig,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer) {
        // The auth provider is resolved before the builder is made, so a failure to resolve
        // credentials surfaces before any model is built.
        BasicAuthenticationDetailsProvider authProvider = OciAuthUtils.resolveAuthProvider(ociModelConfig);

        OciEmbeddingModel.Builder builder = OciEmbeddingModel.builder()
                .modelId(ociModelConfig.getModelName())
                .compartmentId(ociModelConfig.getCompartmentId())
                .servingType(ociModelConfig.getServingType())
                .verboseConsumer(verboseConsumer)
                .errorConsumer(errorConsumer);
        builder.authProvider(authProvider);
        return builder.build();
    }

    private static EmbeddingModel createLocalEmbeddingModel(EmbeddingLocalModelConfig localModelConfig) {
        // PoolingMode.valueOf needs the exact constant name, case included. An unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, and both leave
        // create unwrapped.
        return new OnnxEmbeddingModel(
                localModelConfig.getModelPath(),
                localModelConfig.getTokenizerPath(),
                PoolingMode.valueOf(localModelConfig.getPoolingMode()));
    }
}
