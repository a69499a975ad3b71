package dev.langchain4j.community.model.oracle.oci.genai;

/**
 * Stand-in for the LangChain4j OCI Generative AI chat model of the Cohere model family;
 * see {@link BaseOciChatModel}.
 */
public class OciGenAiCohereChatModel extends BaseOciChatModel {

    private OciGenAiCohereChatModel(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the Cohere chat model.
     */
    public static class Builder extends BaseOciChatModel.Builder<Builder> {

        @Override
        protected Builder self() {
            return this;
        }

        public OciGenAiCohereChatModel build() {
            return new OciGenAiCohereChatModel(this);
        }
    }
}
