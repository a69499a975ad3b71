package oracle.dbtools.rag.oci;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagMessages;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.enums.EmbeddingProvider;
import oracle.dbtools.rag.utils.RagRequestExceptions;
import oracle.dbtools.rag.utils.RagStrings;

/**
 * Describes the OCI embedding model of a RAG request. The calls are signed with the DEFAULT
 * profile of the OCI configuration file, which names no compartment of its own: the request's
 * compartment, else the configured {@code ai.rag.profile.compartmentId}, is required.
 */
@Provides(RagOciAuthenticationProviderFactory.class)
public final class RagOciAuthenticationProviderFactory {

    private final RagRuntimeSettings runtimeSettings;

    @Inject
    public RagOciAuthenticationProviderFactory(RagRuntimeSettings runtimeSettings) {
        this.runtimeSettings = runtimeSettings;
    }

    /**
     * @throws oracle.dbtools.http.errors.BadRequestException when the model name is missing, or
     *         no compartment is given or configured
     */
    public EmbeddingOciModelConfig embeddingModelConfig(String embeddingModelName, String compartmentId, String servingType) {
        final String modelName = RagStrings.trimToNull(embeddingModelName);
        if (modelName == null) {
            throw RagRequestExceptions.badRequest(RagMessages.EMBEDDING_MODEL_NAME_REQUIRED);
        }
        final String requestedCompartmentId = RagStrings.trimToNull(compartmentId);
        final String effectiveCompartmentId = requestedCompartmentId == null ? runtimeSettings.compartmentId() : requestedCompartmentId;
        if (effectiveCompartmentId == null) {
            throw RagRequestExceptions.badRequest(RagMessages.OCI_PROFILE_COMPARTMENT_REQUIRED);
        }
        return EmbeddingOciModelConfig.builder()
                .modelProvider(EmbeddingProvider.OCI.modelProvider())
                .modelName(modelName)
                .compartmentId(effectiveCompartmentId)
                .servingType(servingType)
                .build();
    }
}
