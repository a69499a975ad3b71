package oracle.dbtools.rag.enums;

import java.util.Locale;

import oracle.dbtools.rag.utils.RagStrings;

/**
 * The kinds of OCI Generative AI chat models: the Cohere models, which take their own request
 * format, and the generic ones (Meta, xAI and the others).
 */
public enum ChatModelFamily {
    OCI_GENERIC,
    OCI_COHERE;

    private static final String COHERE_PREFIX = "cohere.";

    /**
     * Names starting with "cohere." are Cohere models, any other name is generic; a null or blank
     * name gives null.
     */
    public static ChatModelFamily inferFromModelName(String modelName) {
        final String normalized = RagStrings.trimToNull(modelName);
        if (normalized == null) {
            return null;
        }
        return normalized.toLowerCase(Locale.ROOT).startsWith(COHERE_PREFIX) ? OCI_COHERE : OCI_GENERIC;
    }
}
