/*
 * Declares the embedding contract: look up a named model's vector dimension, and turn a list of
 * texts into float vectors.
 */
package oracle.dbtools.rag.embedding;

import java.util.List;

public interface RagEmbeddingGenerator {

    int resolveVectorDimension(String embeddingModelName, String compartmentId);

    List<float[]> generateEmbeddings(
            List<String> texts,
            String embeddingModelName,
            String compartmentId,
            int expectedVectorDimension);
}
