package dev.langchain4j.community.model.oracle.oci.genai;

/**
 * Stand-in for the LangChain4j OCI Generative AI chat model of the generic model family (Meta,
 * xAI and the other non-Cohere models); see {@link BaseOciChatModel}.
 */
public class OciGenAiChatModel extends BaseOciChatModel {

    private OciGenAiChatModel(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the generic chat model.
     */
    public static class Builder extends BaseOciChatModel.Builder<Builder> {

        @Override
        protected Builder self() {
            return this;
        }

        public OciGenAiChatModel build() {
            return new OciGenAiChatModel(this);
        }
    }
}
