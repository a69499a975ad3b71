package com.oracle.bmc.generativeaiinference;

import java.util.ArrayList;
import java.util.List;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.generativeaiinference.model.EmbedTextDetails;
import com.oracle.bmc.generativeaiinference.model.EmbedTextResult;
import com.oracle.bmc.generativeaiinference.model.ServingMode;
import com.oracle.bmc.model.BmcException;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

/**
 * Stand-in for the OCI Generative AI inference client. It checks each embed-text request as the
 * service would (a compartment, 1 to 96 non-blank inputs, an on-demand model id; this machine has
 * no dedicated AI cluster endpoints) and embeds the texts with the local all-MiniLM-L6-v2
 * quantized model (384 dimensions), whatever model id is named.
 */
public final class GenerativeAiInferenceClient implements AutoCloseable {

    /** The most inputs one embed-text request takes. */
    public static final int MAX_INPUTS = 96;

    private static EmbeddingModel localModel;

    private final BasicAuthenticationDetailsProvider authProvider;
    private volatile boolean closed;

    private GenerativeAiInferenceClient(BasicAuthenticationDetailsProvider authProvider) {
        this.authProvider = authProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Takes the details directly and returns the result, whereas the OCI client takes an
     * EmbedTextRequest wrapping them and returns an EmbedTextResponse; the checks below run
     * locally and no call is sent.
     */
    public EmbedTextResult embedText(EmbedTextDetails details) {
        if (closed) {
            throw new IllegalStateException("Client is closed");
        }
        if (authProvider.getKeyId() == null) {
            throw new BmcException(401, "Not authenticated");
        }
        if (blank(details.getCompartmentId())) {
            throw new BmcException(400, "compartmentId is required");
        }
        final List<String> inputs = details.getInputs();
        if (inputs == null || inputs.isEmpty() || inputs.size() > MAX_INPUTS) {
            throw new BmcException(400, "inputs must hold 1 to " + MAX_INPUTS + " texts");
        }
        final ServingMode servingMode = details.getServingMode();
        if (servingMode == null || blank(servingMode.getId())) {
            throw new BmcException(400, "servingMode with a model id is required");
        }
        if (servingMode.getServingType() == ServingMode.ServingType.Dedicated) {
            throw new BmcException(404, "Endpoint not found: " + servingMode.getId());
        }
        final List<TextSegment> segments = new ArrayList<>();
        for (String input : inputs) {
            if (blank(input)) {
                throw new BmcException(400, "inputs must not be blank");
            }
            segments.add(TextSegment.from(input));
        }
        final List<List<Float>> embeddings = new ArrayList<>();
        for (Embedding embedding : localModel().embedAll(segments).content()) {
            embeddings.add(embedding.vectorAsList());
        }
        // The model id is echoed from the serving mode, whereas the service reports the id of the
        // model that made the vectors.
        return new EmbedTextResult(servingMode.getId(), embeddings);
    }

    @Override
    public void close() {
        closed = true;
    }

    private static synchronized EmbeddingModel localModel() {
        if (localModel == null) {
            localModel = new AllMiniLmL6V2QuantizedEmbeddingModel();
        }
        return localModel;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Builds a client that signs its calls with the given credentials.
     */
    public static final class Builder {

        private Builder() {
        }

        public GenerativeAiInferenceClient build(BasicAuthenticationDetailsProvider authProvider) {
            if (authProvider == null) {
                throw new IllegalArgumentException("An authentication details provider is required");
            }
            return new GenerativeAiInferenceClient(authProvider);
        }
    }
}
