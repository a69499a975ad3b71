package oracle.dbtools.rag.core;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;

/**
 * Builds the chat and embedding models that the AI configuration describes. A null configuration
 * yields null.
 */
public final class ModelFactory {

    private ModelFactory() {
    }

    public static ChatModel createChatModelInstance(ChatModelConfig config) {
        return ChatModelFactory.create(config);
    }

    public static EmbeddingModel createEmbeddingModelInstance(EmbeddingModelConfig config) {
        return EmbeddingModelFactory.create(config);
    }
}
