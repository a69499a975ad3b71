/*
 * Splits extracted text into ordered, numbered chunks for retrieval. Line endings are normalized
 * and the text trimmed first, then the remainder goes through a LangChain4j recursive splitter.
 * Blank segments are dropped without using up a number.
 */
package oracle.dbtools.rag.ingest;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagModels;
import oracle.dbtools.rag.utils.RagStrings;

/**
 * Splits extracted document text into retrieval-sized segments.
 */
@Provides(RagTextChunker.class)
public final class RagTextChunker {

    /**
     * Maximum segment size in characters for the default recursive splitter; neighbouring segments
     * may share up to DEFAULT_CHUNK_OVERLAP characters.
     */
    static final int DEFAULT_CHUNK_SIZE = 800;
    static final int DEFAULT_CHUNK_OVERLAP = 120;

    /** LangChain4j splitter that produces ordered text segments for retrieval. */
    private final DocumentSplitter splitter;

    @Inject
    public RagTextChunker() {
        this(DocumentSplitters.recursive(DEFAULT_CHUNK_SIZE, DEFAULT_CHUNK_OVERLAP));
    }

    /**
     * Package-private entry for supplying any splitter; chunk numbers its segments in the order
     * split returns them.
     */
    RagTextChunker(DocumentSplitter splitter) {
        this.splitter = splitter;
    }

    /**
     * Splits text into non-blank chunks with one-based ordinals.
     *
     * @param text extracted document text, or {@code null}
     * @return ordered chunk rows
     */
    public List<RagModels.RagTextChunk> chunk(String text) {
        final String normalizedText = normalizeText(text);
        // When normalization leaves nothing, the splitter is never called and the result is an
        // empty list.
        if (normalizedText == null) {
            return List.of();
        }

        final List<RagModels.RagTextChunk> chunks = new ArrayList<>();
        // Numbers start at 1 and advance only when a chunk is kept, so segments "a", " ", "b"
        // become chunks 1 and 2 with no gap.
        int chunkNumber = 1;
        for (TextSegment segment : splitter.split(Document.from(normalizedText))) {
            final String chunkText = RagStrings.trimToNull(segment.text());
            if (chunkText != null) {
                chunks.add(new RagModels.RagTextChunk(chunkNumber++, chunkText));
            }
        }
        return chunks;
    }

    /**
     * CRLF is replaced before lone CR, otherwise each CRLF would turn into two LFs.
     */
    private static String normalizeText(String text) {
        return RagStrings.trimToNull(
                text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n'));
    }
}
