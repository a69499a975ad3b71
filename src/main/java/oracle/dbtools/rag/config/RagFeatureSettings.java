package oracle.dbtools.rag.config;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;
import static oracle.dbtools.rag.RagMessages.from;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Declares the {@code ai.rag.*} settings that {@link RagRuntimeSettings} reads, with the defaults
 * it applies. All are global.
 */
@Provides
public abstract class RagFeatureSettings {

    private RagFeatureSettings() {
    }

    /**
     * Defaults to false, so RAG stays off until it is switched on.
     */
    @Named("ai.rag.enabled")
    private static final ConfigurationSetting RAG_ENABLED_SETTING = setting(false, from("AI_RAG_ENABLED_DESCRIPTION"))
            .modify().global(true).build();

    @Named("ai.rag.profile.embeddingModelName")
    private static final ConfigurationSetting RAG_EMBEDDING_MODEL_NAME_SETTING = setting()
            .description(from("AI_RAG_PROFILE_EMBEDDING_MODEL_NAME_DESCRIPTION")).global(true).build();

    /**
     * No default: a blank provider means OCI while RAG is enabled.
     */
    @Named("ai.rag.profile.embeddingProvider")
    private static final ConfigurationSetting RAG_EMBEDDING_PROVIDER_SETTING = setting()
            .description(from("AI_RAG_PROFILE_EMBEDDING_PROVIDER_DESCRIPTION")).global(true).build();

    @Named("ai.rag.profile.compartmentId")
    private static final ConfigurationSetting RAG_COMPARTMENT_ID_SETTING = setting()
            .description(from("AI_RAG_PROFILE_COMPARTMENT_ID_DESCRIPTION")).global(true).build();

    @Named("ai.rag.profile.servingType")
    private static final ConfigurationSetting RAG_SERVING_TYPE_SETTING = setting("on-demand",
            from("AI_RAG_PROFILE_SERVING_TYPE_DESCRIPTION")).modify().global(true).build();

    /**
     * 52428800 bytes, 50 MiB.
     */
    @Named("ai.rag.upload.maxBytes")
    private static final ConfigurationSetting RAG_UPLOAD_MAX_BYTES_SETTING = setting(52428800L,
            from("AI_RAG_UPLOAD_MAX_BYTES_DESCRIPTION")).modify().global(true).build();
}
