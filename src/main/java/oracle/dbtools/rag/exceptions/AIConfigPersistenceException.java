/*
 * Checked exception for AI configuration persistence failures that keeps the underlying cause.
 */
package oracle.dbtools.rag.exceptions;

public class AIConfigPersistenceException extends Exception {
    public AIConfigPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
