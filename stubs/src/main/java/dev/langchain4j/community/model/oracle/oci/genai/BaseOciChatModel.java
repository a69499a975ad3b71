package dev.langchain4j.community.model.oracle.oci.genai;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.generativeaiinference.model.ServingMode;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequestParameters;

/**
 * Common part of the stand-ins for the LangChain4j OCI Generative AI chat models: a model, a
 * compartment, the credentials, the serving type and the default request parameters. This machine
 * has no chat service, so the chat call itself is left as {@link ChatModel} has it.
 */
abstract class BaseOciChatModel implements ChatModel {

    private final ChatRequestParameters parameters;
    private final ServingMode.ServingType servingType;

    BaseOciChatModel(Builder<?> builder) {
        if (builder.modelName == null || builder.compartmentId == null || builder.authProvider == null) {
            throw new IllegalArgumentException("modelName, compartmentId and authProvider are required");
        }
        this.parameters = ChatRequestParameters.builder()
                .modelName(builder.modelName)
                .maxOutputTokens(builder.maxTokens)
                .temperature(builder.temperature)
                .topP(builder.topP)
                .build();
        this.servingType = builder.servingType == null ? ServingMode.ServingType.OnDemand : builder.servingType;
    }

    @Override
    public ChatRequestParameters defaultRequestParameters() {
        return parameters;
    }

    public ServingMode.ServingType servingType() {
        return servingType;
    }

    /**
     * The settings both chat models take; T is the concrete builder.
     */
    abstract static class Builder<T extends Builder<T>> {
        private String modelName;
        private String compartmentId;
        private BasicAuthenticationDetailsProvider authProvider;
        private ServingMode.ServingType servingType;
        private Integer maxTokens;
        private Double temperature;
        private Double topP;

        public T modelName(String modelName) {
            this.modelName = modelName;
            return self();
        }

        public T compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return self();
        }

        public T authProvider(BasicAuthenticationDetailsProvider authProvider) {
            this.authProvider = authProvider;
            return self();
        }

        public T servingType(ServingMode.ServingType servingType) {
            this.servingType = servingType;
            return self();
        }

        public T maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return self();
        }

        public T temperature(double temperature) {
            this.temperature = temperature;
            return self();
        }

        public T topP(double topP) {
            this.topP = topP;
            return self();
        }

        protected abstract T self();
    }
}
