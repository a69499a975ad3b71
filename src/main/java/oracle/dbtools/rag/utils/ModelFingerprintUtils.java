/*
 * Builds a string that identifies an embedding model: OCI models by model name, and local models
 * by MD5 hashes of the model and tokenizer files plus the pooling mode. The provider string and
 * the concrete config class must agree, or an IllegalArgumentException is thrown.
 */
package oracle.dbtools.rag.utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import oracle.dbtools.rag.core.config.EmbeddingLocalModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;

public final class ModelFingerprintUtils {
    private ModelFingerprintUtils() {}

    public static String generateModelFingerprint(EmbeddingModelConfig config) {
        // The provider is compared case-insensitively but must also match the config subclass, so
        // a config that says "oci" but is a local config reaches the exception.
        if (config.getModelProvider().equalsIgnoreCase("oci")
                && config instanceof EmbeddingOciModelConfig ociModelConfig) {
            return "%s".formatted(ociModelConfig.getModelName());
        } else if (config.getModelProvider().equalsIgnoreCase("local")
                && config instanceof EmbeddingLocalModelConfig localModelConfig) {
            // The result looks like "<model MD5 hex>|<tokenizer MD5 hex>|<pooling mode>", so
            // changing either file's bytes changes the fingerprint.
            return "%s|%s|%s".formatted(
                    hashFile(localModelConfig.getModelPath()),
                    hashFile(localModelConfig.getTokenizerPath()),
                    localModelConfig.getPoolingMode());
        } else {
            throw new IllegalArgumentException("Unsupported model provider: " + config.getModelProvider());
        }
    }

    private static String hashFile(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads the whole file into memory before hashing, and any I/O or digest error becomes
            // an IllegalStateException that names the path.
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            return HexFormat.of().formatHex(md.digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hash file: " + path, e);
        }
    }
}
