package oracle.dbtools.rag.exceptions;

/**
 * An OCI Generative AI embedding call failed; the message is the text of the failure.
 */
public class OciEmbeddingException extends RuntimeException {

    public OciEmbeddingException(String message) {
        super(message);
    }

    public OciEmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
