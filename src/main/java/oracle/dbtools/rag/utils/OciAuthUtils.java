package oracle.dbtools.rag.utils;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;

/**
 * Resolves the OCI credentials of a model configuration from a profile of the OCI configuration
 * file {@code ~/.oci/config}, DEFAULT when the configuration names none.
 */
public final class OciAuthUtils {
    private static final String DEFAULT_PROFILE = "DEFAULT";

    private OciAuthUtils() {
    }

    public static BasicAuthenticationDetailsProvider resolveAuthProvider(ChatModelConfig config) {
        return resolveAuthProvider(config.getProfile());
    }

    public static BasicAuthenticationDetailsProvider resolveAuthProvider(EmbeddingOciModelConfig config) {
        return resolveAuthProvider(config.getProfile());
    }

    /**
     * @throws IllegalStateException when the file is missing or the profile cannot be read from it
     */
    private static BasicAuthenticationDetailsProvider resolveAuthProvider(String profile) {
        final Path configFile = Paths.get(System.getProperty("user.home"), ".oci", "config");
        if (!Files.isRegularFile(configFile)) {
            throw new IllegalStateException(UtilMessages.format(UtilMessages.OCI_CONFIG_FILE_NOT_FOUND, configFile));
        }
        final String profileName = RagStrings.trimToNull(profile) == null ? DEFAULT_PROFILE : profile.trim();
        try {
            return new ConfigFileAuthenticationDetailsProvider(configFile.toString(), profileName);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException(
                    UtilMessages.format(UtilMessages.UNABLE_TO_RESOLVE_OCI_PROFILE, profileName, e.getMessage()), e);
        }
    }
}
