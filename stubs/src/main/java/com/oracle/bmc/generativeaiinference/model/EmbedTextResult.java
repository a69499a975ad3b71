package com.oracle.bmc.generativeaiinference.model;

import java.util.List;

/**
 * Stand-in for the OCI Generative AI embed-text answer: one vector per input, in input order,
 * and the model that made them.
 */
public final class EmbedTextResult {

    private final String modelId;
    private final List<List<Float>> embeddings;

    public EmbedTextResult(String modelId, List<List<Float>> embeddings) {
        this.modelId = modelId;
        this.embeddings = embeddings;
    }

    public String getModelId() {
        return modelId;
    }

    public List<List<Float>> getEmbeddings() {
        return embeddings;
    }
}
