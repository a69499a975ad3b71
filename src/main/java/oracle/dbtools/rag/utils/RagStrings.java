package oracle.dbtools.rag.utils;

/**
 * String helpers shared by the RAG classes.
 */
public final class RagStrings {

    private RagStrings() {
    }

    /**
     * The trimmed value, or null when the value is null or blank.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
