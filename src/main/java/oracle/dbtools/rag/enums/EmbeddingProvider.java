/*
 * Maps provider names and embedding model configurations to one of two providers, each bound to a
 * lowercase name. Lookups return an empty Optional when nothing matches instead of throwing.
 */
package oracle.dbtools.rag.enums;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.rag.core.config.EmbeddingLocalModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;

public enum EmbeddingProvider {

    LOCAL("local"),
    OCI("oci");

    /**
     * Lowercase key that fromModelProvider compares against normalized input.
     */
    private final String modelProvider;

    EmbeddingProvider(String modelProvider) {
        this.modelProvider = modelProvider;
    }

    public String modelProvider() {
        return modelProvider;
    }

    public static Optional<EmbeddingProvider> fromModelProvider(String modelProvider) {
        if (modelProvider == null) {
            return Optional.empty();
        }
        // Trim and lowercase with the root locale so that, for example, " OCI " becomes "oci" and
        // matches OCI whatever the default locale is.
        final String normalized = modelProvider.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(provider -> provider.modelProvider.equals(normalized))
                .findFirst();
    }

    /**
     * The concrete config class is checked before its provider string; only other config types
     * fall back to parsing getModelProvider.
     */
    public static Optional<EmbeddingProvider> fromModelConfig(EmbeddingModelConfig modelConfig) {
        if (modelConfig instanceof EmbeddingLocalModelConfig) {
            return Optional.of(LOCAL);
        }
        if (modelConfig instanceof EmbeddingOciModelConfig) {
            return Optional.of(OCI);
        }
        return fromModelProvider(modelConfig.getModelProvider());
    }
}
