/*
 * Groups immutable record types that carry RAG data: registered embedding tables and their
 * documents, the requests that create them, numbered text chunks and the outcome of a document
 * upload.
 */
package oracle.dbtools.rag;

import java.math.BigDecimal;

/**
 * Value objects used by ORDS RAG API handling.
 */
public final class RagModels {

  /**
   * The private constructor keeps this holder class from being instantiated.
   */
  private RagModels() {}

  public record RagEmbeddedTable(BigDecimal tableId, String tableName, String modelFingerprint, int vectorDimension, String embeddingProvider,
      String createdBy, String createdAt, String updatedBy, String updatedAt) {}

  public record RagDocument(BigDecimal documentId, BigDecimal tableId, String fileName, String createdBy, String createdAt) {}

  public record RagCreateEmbeddedTableRequest(String tableName, String embeddingModelName) {}

  public record RagCreateDocumentRequest(BigDecimal tableId, String fileName) {}

  public record RagTextChunk(int chunkNumber, String text) {}

  public record RagDocumentUploadResult(BigDecimal documentId, BigDecimal tableId, String fileName, int chunkCount) {}
}
