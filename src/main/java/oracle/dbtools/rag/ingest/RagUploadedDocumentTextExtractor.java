/*
 * Turns an uploaded file into non-blank plain text, picking a parser from the file name and
 * declared content type. PDFs are parsed straight from the stream through a counting wrapper that
 * throws once the upload limit is passed. Text-like uploads are read fully into memory under the
 * same limit and decoded as UTF-8. Files ending in .doc, .docx, .xls, .xlsx, .ppt or .pptx and
 * non-text content types are refused, and an upload that yields no text ends in a bad request.
 */
package oracle.dbtools.rag.ingest;

import dev.langchain4j.data.document.BlankDocumentException;
import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentParser;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.parser.apache.pdfbox.ApachePdfBoxDocumentParser;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.utils.RagRequestExceptions;
import oracle.dbtools.rag.utils.RagStrings;

/**
 * Extracts retrieval text from uploaded document payloads without buffering binary attachments.
 */
@Provides(RagUploadedDocumentTextExtractor.class)
public final class RagUploadedDocumentTextExtractor {

    /**
     * Size of each read from a text upload; the limit is checked once per read.
     */
    private static final int BUFFER_SIZE = 8192;

    @Inject
    public RagUploadedDocumentTextExtractor() {
    }

    /**
     * Converts supported uploaded documents into plain text.
     *
     * @param fileName original upload file name
     * @param contentType declared upload content type
     * @param content document bytes for this upload
     * @param maxUploadBytes maximum accepted upload size in bytes
     * @return non-blank text content to chunk and embed
     * @throws IOException if an unexpected I/O error occurs while reading the stream
     */
    public String extractText(
            String fileName,
            String contentType,
            InputStream content,
            long maxUploadBytes) throws IOException {
        // A zero or negative limit would make every non-empty upload fail as too large, so it is
        // refused up front as a caller error.
        if (maxUploadBytes <= 0) {
            throw new IllegalArgumentException("maxUploadBytes must be greater than zero");
        }
        final String normalizedFileName = RagStrings.trimToNull(fileName);
        if (normalizedFileName == null) {
            throw new IllegalArgumentException(RagRequestExceptions.message("FILE_NAME_REQUIRED"));
        }
        final String normalizedContentType = normalizeContentType(contentType);
        final DocumentParser parser = inferParserFromName(
                normalizedFileName,
                normalizedContentType);
        // A null parser means the name is a refused extension, or the content type is outside the
        // text allow list and the name has no text extension.
        if (parser == null) {
            throw RagRequestExceptions.badRequest("UNSUPPORTED_UPLOAD_CONTENT_TYPE", normalizedContentType);
        }

        Document document;
        if (parser instanceof TextDocumentParser) {
            // Text must be decoded before Document.from, so it is buffered whole; the limit bounds
            // that buffer, and the declared charset is ignored in favour of UTF-8.
            final byte[] bytes = readUploadBytes(content, maxUploadBytes);
            final String uploadedText = new String(bytes, StandardCharsets.UTF_8);
            // Document.from refuses blank text, so a blank upload gets no document.
            document = uploadedText.isBlank() ? null : Document.from(uploadedText);
        } else {
            // The parser pulls from the stream itself, so the wrapper enforces the limit while
            // parse runs.
            final LimitedInputStream limited = new LimitedInputStream(content, maxUploadBytes);
            try {
                document = parser.parse(limited);
            } catch (RuntimeException e) {
                // The PDF parser refuses a document without text, and fails with an IOException as
                // cause on an empty upload: neither has text.
                if (!(e instanceof BlankDocumentException || e.getCause() instanceof IOException && limited.bytesRead == 0)) {
                    // Rethrown when neither no-text case holds, so an IOException cause after at
                    // least one byte was read still fails the request.
                    throw e;
                }
                document = null;
            }
        }
        // A null document and whitespace-only parsed text both end in the same no-text bad
        // request; the returned text is trimmed.
        final String text = document == null ? "" : document.text().trim();
        if (text.isEmpty()) {
            throw RagRequestExceptions.badRequest("UPLOADED_DOCUMENT_NO_TEXT");
        }
        return text;
    }

    /**
     * Each read is checked before it is written, so the buffer never holds more than
     * maxUploadBytes. With a limit of 10 and reads of 8 then 3 bytes, the second read fails at 11
     * before being written.
     */
    private static byte[] readUploadBytes(InputStream content, long maxUploadBytes) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[BUFFER_SIZE];
        long totalBytes = 0L;
        int bytesRead;
        while ((bytesRead = content.read(buffer)) != -1) {
            totalBytes = addBytes(totalBytes, bytesRead, maxUploadBytes);
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    /**
     * Comparing against maxUploadBytes - bytesRead avoids forming a sum that could overflow a
     * long. Reaching the limit exactly is allowed: limit 10, current 7, 3 more gives 7 > 7 false
     * and returns 10.
     */
    private static long addBytes(long currentBytes, long bytesRead, long maxUploadBytes) {
        if (bytesRead > 0 && currentBytes > maxUploadBytes - bytesRead) {
            throw RagRequestExceptions.badRequest("UPLOADED_DOCUMENT_TOO_LARGE", maxUploadBytes);
        }
        return currentBytes + bytesRead;
    }

    /**
     * A .pdf name or application/pdf type wins first, so report.pdf sent as text/plain goes to the
     * PDF parser. A text extension rescues an odd type: notes.txt as image/png is text, photo.png
     * as image/png is refused, and a missing type accepts any other name as text.
     */
    static DocumentParser inferParserFromName(String fileName, String normalizedContentType) {
        // Locale.ROOT keeps the extension match independent of the default locale's case rules.
        final String lowerName = fileName.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".pdf")
                || "application/pdf".equals(normalizedContentType)) {
            return new ApachePdfBoxDocumentParser();
        }
        if (lowerName.endsWith(".doc") || lowerName.endsWith(".docx")
                || lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")
                || lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx")) {
            return null;
        }
        if (normalizedContentType != null && !normalizedContentType.startsWith("text/")
                && !"application/json".equals(normalizedContentType)
                && !"application/xml".equals(normalizedContentType)
                && !"application/octet-stream".equals(normalizedContentType)
                && !lowerName.endsWith(".txt")
                && !lowerName.endsWith(".md")
                && !lowerName.endsWith(".json")
                && !lowerName.endsWith(".csv")
                && !lowerName.endsWith(".xml")
                && !lowerName.endsWith(".log")) {
            return null;
        }
        return new TextDocumentParser();
    }

    /**
     * Drops parameters after ';' and lowercases, so "Text/Plain; charset=UTF-8" becomes
     * "text/plain"; blank values become null.
     */
    private static String normalizeContentType(String value) {
        final String normalized = RagStrings.trimToNull(value);
        if (normalized == null) {
            return null;
        }
        final int separator = normalized.indexOf(';');
        return (separator >= 0 ? normalized.substring(0, separator) : normalized)
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Counts bytes handed to the parser and throws once more than maxUploadBytes have been read or
     * skipped; extractText also reads bytesRead to recognize an empty upload.
     */
    private static final class LimitedInputStream extends FilterInputStream {

        private final long maxUploadBytes;
        private long bytesRead;

        private LimitedInputStream(InputStream in, long maxUploadBytes) {
            super(in);
            this.maxUploadBytes = maxUploadBytes;
        }

        @Override
        public int read() throws IOException {
            final int value = super.read();
            // End of stream is not counted; each real byte counts as one.
            if (value != -1) {
                bytesRead = addBytes(bytesRead, 1L, maxUploadBytes);
            }
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int count = super.read(b, off, len);
            // Zero and -1 results add nothing to the count.
            if (count > 0) {
                bytesRead = addBytes(bytesRead, count, maxUploadBytes);
            }
            return count;
        }

        @Override
        public long skip(long n) throws IOException {
            final long count = super.skip(n);
            // Skipped bytes are part of the upload too, so skipping cannot move a parser past the
            // limit uncounted.
            if (count > 0) {
                bytesRead = addBytes(bytesRead, count, maxUploadBytes);
            }
            return count;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
