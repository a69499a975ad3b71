/*
 * Hands the dependency injection services six RAG classes to register; since it is marked
 * @Provides, the module itself can also be built by those services.
 */
package oracle.dbtools.rag;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rag.config.RagFeatureSettings;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.embedding.RagOciEmbeddingGenerator;
import oracle.dbtools.rag.ingest.RagTextChunker;
import oracle.dbtools.rag.ingest.RagUploadedDocumentTextExtractor;
import oracle.dbtools.rag.oci.RagOciAuthenticationProviderFactory;

/**
 * Registers the RAG settings, text chunking and extraction, and the OCI embedding generator.
 */
@Provides
public class RagModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // Each class appears once in this array; a RAG class that must be injected but is left out
        // of it is not registered by this module.
        return DependencyInjectionModule.types(new Class<?>[] {
            RagFeatureSettings.class,
            RagRuntimeSettings.class,
            RagOciAuthenticationProviderFactory.class,
            RagOciEmbeddingGenerator.class,
            RagTextChunker.class,
            RagUploadedDocumentTextExtractor.class
        });
    }
}
