/*
 * Shared constants for the RAG plugin: REST path templates whose :id segment marks the resource
 * identifier, the OCI provider label, privilege names, default chunking sizes and the column names
 * of a stored vector row.
 */
package oracle.dbtools.rag;

public interface RagAPIConstants {
  String PLUGIN_NAME = "ords-rag";

  String EMBEDDED_TABLES_PATH = "rag-embedded-tables/";
  String EMBEDDED_TABLE_PATH = EMBEDDED_TABLES_PATH + ":id";
  String DOCUMENTS_PATH = "rag-documents/";
  String DOCUMENT_PATH = DOCUMENTS_PATH + ":id";
  String DOCUMENT_CONTENT_PATH = DOCUMENT_PATH + "/content";

  String EMBEDDING_PROVIDER_OCI = "OCI";

  String AI_USER_PRIVILEGE = "oracle.dbtools.auth.privileges.builtin.AIUser";
  String AI_ADMIN_PRIVILEGE = "oracle.dbtools.auth.privileges.builtin.AIAdmin";

  int DEFAULT_CHUNK_SIZE = 800;
  int DEFAULT_CHUNK_OVERLAP = 120;

  String VECTOR_ROW_ID_COLUMN = "id";
  String VECTOR_ROW_EMBEDDING_COLUMN = "embedding";
  String VECTOR_ROW_TEXT_COLUMN = "text";
  String VECTOR_ROW_METADATA_COLUMN = "metadata";
}
