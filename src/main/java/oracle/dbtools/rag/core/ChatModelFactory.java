/*
 * Builds a LangChain4j ChatModel from a ChatModelConfig by choosing a builder function for its
 * ChatModelFamily. create takes the family from the config, or infers it from the model name when
 * the config leaves it unset, and looks it up in the BUILDERS map filled once in the static
 * initialiser. Each builder sets the model name and compartment, an OCI auth provider resolved
 * from the config, and the serving type, then applies the same fixed generation settings.
 */
package oracle.dbtools.rag.core;

import dev.langchain4j.community.model.oracle.oci.genai.OciGenAiChatModel;
import dev.langchain4j.community.model.oracle.oci.genai.OciGenAiCohereChatModel;
import dev.langchain4j.model.chat.ChatModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.enums.ChatModelFamily;
import oracle.dbtools.rag.enums.ServingType;
import oracle.dbtools.rag.utils.OciAuthUtils;

final class ChatModelFactory {
    /**
     * Keyed by family. A family with no entry here makes create throw, so a new family needs a
     * builder registered in the static block below.
     */
    private static final Map<ChatModelFamily, Function<ChatModelConfig, ChatModel>> BUILDERS = new EnumMap<>(ChatModelFamily.class);

    static {
        BUILDERS.put(ChatModelFamily.OCI_GENERIC, ChatModelFactory::createOciGenericModel);
        BUILDERS.put(ChatModelFamily.OCI_COHERE, ChatModelFactory::createOciCohereModel);
    }

    private ChatModelFactory() {
    }

    /**
     * A null config returns null rather than throwing, so callers must check the result.
     */
    static ChatModel create(ChatModelConfig config) {
        if (config == null) {
            return null;
        }
        ChatModelFamily family = config.getChatModelFamily() != null ?
                config.getChatModelFamily() :
                ChatModelFamily.inferFromModelName(config.getModelName());
        Function<ChatModelConfig, ChatModel> builder = BUILDERS.get(family);
        if (builder == null) {
            throw new IllegalStateException("Unsupported chat model family: " + family);
        }
        return builder.apply(config);
    }

    private static ChatModel createOciGenericModel(ChatModelConfig config) {
        OciGenAiChatModel.Builder builder = OciGenAiChatModel.builder()
                .modelName(config.getModelName())
                .compartmentId(config.getCompartmentId());
        builder.authProvider(OciAuthUtils.resolveAuthProvider(config));
        builder.servingType(ServingType.fromExternal(config.getServingType()).toOciServingType());
        // These fixed settings are the same in both builders: up to 600 output tokens, temperature
        // 0.2 and top-p 0.75. Values in the config do not override them.
        return builder
                .maxTokens(600)
                .temperature(0.2)
                .topP(0.75)
                .build();
    }

    private static ChatModel createOciCohereModel(ChatModelConfig config) {
        OciGenAiCohereChatModel.Builder builder = OciGenAiCohereChatModel.builder()
                .modelName(config.getModelName())
                .compartmentId(config.getCompartmentId());
        builder.authProvider(OciAuthUtils.resolveAuthProvider(config));
        builder.servingType(ServingType.fromExternal(config.getServingType()).toOciServingType());    
        return builder
                .maxTokens(600)
                .temperature(0.2)
                .topP(0.75)
                .build();
    }
}
