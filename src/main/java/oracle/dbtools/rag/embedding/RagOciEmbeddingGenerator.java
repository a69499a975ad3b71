package oracle.dbtools.rag.embedding;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;

import jakarta.inject.Inject;

import java.util.List;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.core.ModelFactory;
import oracle.dbtools.rag.core.OciEmbeddingModel;
import oracle.dbtools.rag.exceptions.OciEmbeddingException;
import oracle.dbtools.rag.oci.RagOciAuthenticationProviderFactory;
import oracle.dbtools.rag.utils.RagRequestExceptions;
import oracle.dbtools.rag.utils.RagStrings;

/**
 * Generates RAG embeddings through the LangChain4j OCI model wrapper.
 */
@Provides(RagEmbeddingGenerator.class)
public final class RagOciEmbeddingGenerator implements RagEmbeddingGenerator {

    /** Runtime RAG settings supplying the default model name and serving type. */
    private final RagRuntimeSettings runtimeSettings;

    /** Factory that builds the OCI embedding model configuration. */
    private final RagOciAuthenticationProviderFactory authenticationProviderFactory;

    @Inject
    public RagOciEmbeddingGenerator(
            RagRuntimeSettings runtimeSettings,
            RagOciAuthenticationProviderFactory authenticationProviderFactory) {
        this.runtimeSettings = runtimeSettings;
        this.authenticationProviderFactory = authenticationProviderFactory;
    }

    /**
     * Discovers the vector dimension returned by the configured OCI embedding model.
     *
     * @param embeddingModelName embedding model name, or {@code null} to use the configured default
     * @param compartmentId OCI compartment id passed to the embedding model configuration
     * @return positive embedding vector dimension
     */
    @Override
    public int resolveVectorDimension(String embeddingModelName, String compartmentId) {
        final String effectiveEmbeddingModelName = resolveEmbeddingModelName(embeddingModelName);
        final EmbeddingModel embeddingModel = createEmbeddingModel(effectiveEmbeddingModelName, compartmentId);
        try {
            // Any failure while reading the dimension is mapped by the catches below: OCI errors
            // become bad requests, anything else becomes IllegalStateException.
            final int vectorDimension = embeddingModel.dimension();
            if (vectorDimension <= 0) {
                throw RagRequestExceptions.badRequest(
                        "INVALID_EMBEDDING_DIMENSION",
                        vectorDimension,
                        effectiveEmbeddingModelName);
            }
            return vectorDimension;
        } catch (OciEmbeddingException ex) {
            throw RagRequestExceptions.badRequest("OCI_EMBEDDING_REQUEST_FAILED", RagStrings.trimToNull(ex.getMessage()));
        } catch (BadRequestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(RagRequestExceptions.message("OCI_EMBEDDING_DIMENSION_FAILED"), ex);
        } finally {
            // The model is built per call and closed here even when the call fails. Only
            // OciEmbeddingModel instances are closed.
            closeEmbeddingModel(embeddingModel);
        }
    }

    /**
     * Generates vectors for every input text in the provided order.
     *
     * @param texts text values to embed
     * @param embeddingModelName embedding model name, or {@code null} to use the configured default
     * @param compartmentId OCI compartment id passed to the embedding model configuration
     * @param expectedVectorDimension expected dimension reported by the selected model
     * @return list of embedding vectors, one vector per input text
     */
    @Override
    public List<float[]> generateEmbeddings(
            List<String> texts,
            String embeddingModelName,
            String compartmentId,
            int expectedVectorDimension) {
        // Null or empty input returns an empty list without building a model or calling OCI.
        if (texts == null || texts.isEmpty()) {
            return List.of();
        }

        final String effectiveEmbeddingModelName = resolveEmbeddingModelName(embeddingModelName);
        final EmbeddingModel embeddingModel = createEmbeddingModel(effectiveEmbeddingModelName, compartmentId);
        try {
            final List<Embedding> embeddings = embeddingModel
                    .embedAll(texts.stream().map(TextSegment::from).toList())
                    .content();
            // A count mismatch would misalign vectors with their texts, so it is rejected rather
            // than truncated or padded.
            if (embeddings.size() != texts.size()) {
                throw new IllegalStateException(RagRequestExceptions.message(
                        "EXPECTED_OCI_EMBEDDING_COUNT",
                        texts.size(),
                        embeddings.size()));
            }
            return embeddings.stream()
                    .map(embedding -> toVector(
                            embedding,
                            effectiveEmbeddingModelName,
                            expectedVectorDimension))
                    .toList();
        } catch (OciEmbeddingException ex) {
            throw RagRequestExceptions.badRequest("OCI_EMBEDDING_REQUEST_FAILED", RagStrings.trimToNull(ex.getMessage()));
        } catch (BadRequestException ex) {
            throw ex;
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(RagRequestExceptions.message("OCI_EMBEDDING_GENERATION_FAILED"), ex);
        } finally {
            closeEmbeddingModel(embeddingModel);
        }
    }

    /**
     * Converts one LangChain4j embedding into a float array after validating its dimension.
     *
     * @param embedding LangChain4j embedding
     * @param embeddingModelName model name used for validation messages
     * @param expectedVectorDimension dimension expected for all vectors in the request batch
     * @return the embedding's float vector
     */
    static float[] toVector(
            Embedding embedding,
            String embeddingModelName,
            int expectedVectorDimension) {
        final float[] vector = embedding.vector();
        // Every vector in the batch must match exactly. For example, expecting 1024 and receiving
        // 384 rejects the whole request.
        if (vector.length != expectedVectorDimension) {
            throw RagRequestExceptions.badRequest(
                    "UNEXPECTED_EMBEDDING_DIMENSION",
                    vector.length,
                    embeddingModelName,
                    expectedVectorDimension);
        }
        // Returns the embedding's own array as given by vector(). No defensive copy is made here.
        return vector;
    }

    private EmbeddingModel createEmbeddingModel(String effectiveEmbeddingModelName, String compartmentId) {
        return ModelFactory.createEmbeddingModelInstance(
                authenticationProviderFactory.embeddingModelConfig(
                        effectiveEmbeddingModelName,
                        compartmentId,
                        runtimeSettings.servingType()));
    }

    /**
     * Null, empty or whitespace-only names fall back to the configured default. Surrounding
     * whitespace is trimmed from an explicit name.
     */
    private String resolveEmbeddingModelName(String embeddingModelName) {
        final String requestedEmbeddingModelName = RagStrings.trimToNull(embeddingModelName);
        return requestedEmbeddingModelName == null ? runtimeSettings.embeddingModelName() : requestedEmbeddingModelName;
    }

    private static void closeEmbeddingModel(EmbeddingModel embeddingModel) {
        if (embeddingModel instanceof OciEmbeddingModel ociEmbeddingModel) {
            ociEmbeddingModel.close();
        }
    }
}
