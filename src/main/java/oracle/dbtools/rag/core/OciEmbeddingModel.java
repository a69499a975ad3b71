/*
 * Turns text segments into vectors by calling the OCI Generative AI service through one inference
 * client, which the constructor builds from the builder's authentication provider and which close
 * releases. embedAll cuts the input into consecutive slices, sends each through embedBatch and
 * appends the returned vectors in order. embedBatch sends one request, retrying with a wait that
 * grows with each attempt. dimension learns the vector length from a single probe request and
 * caches it. verbose and error format message keys and pass the text on only when that consumer
 * was set.
 */
package oracle.dbtools.rag.core;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.generativeaiinference.GenerativeAiInferenceClient;
import com.oracle.bmc.generativeaiinference.model.EmbedTextDetails;
import com.oracle.bmc.generativeaiinference.model.EmbedTextResult;
import com.oracle.bmc.generativeaiinference.model.ServingMode;
import com.oracle.bmc.model.BmcException;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import oracle.dbtools.rag.enums.ServingType;
import oracle.dbtools.rag.exceptions.OciEmbeddingException;
import oracle.dbtools.rag.utils.UtilMessages;

/**
 * LangChain4j embedding model over the OCI Generative AI embed-text call. Texts go in batches of
 * at most 96; a batch that fails with a throttling (429) or server (5xx) error, or without an
 * answer, is tried up to three times. Failures surface as {@link OciEmbeddingException}. Progress
 * goes to the verbose consumer and failures to the error consumer, when given.
 */
public final class OciEmbeddingModel implements EmbeddingModel, AutoCloseable {
    static final int BATCH_SIZE = 96;
    static final int MAX_ATTEMPTS = 3;
    /**
     * Base wait between attempts: the wait after attempt n is n times this value, so 500 ms and
     * then 1000 ms with three attempts.
     */
    static final long RETRY_DELAY_MS = 500L;
    /**
     * Text sent only so that dimension() can measure the length of the vector that comes back.
     */
    private static final String DIMENSION_PROBE = "dimension";

    private final GenerativeAiInferenceClient client;
    private final String modelId;
    private final String compartmentId;
    private final ServingMode servingMode;
    private final Consumer<String> verboseConsumer;
    private final Consumer<String> errorConsumer;
    /**
     * Null until dimension() first succeeds; volatile, so a length cached by one thread is seen by
     * the others.
     */
    private volatile Integer dimension;

    private OciEmbeddingModel(Builder builder) {
        this.modelId = builder.modelId;
        this.compartmentId = builder.compartmentId;
        this.verboseConsumer = builder.verboseConsumer;
        this.errorConsumer = builder.errorConsumer;
        // The serving mode pairs the converted serving type with the model id; it is built once
        // here and reused by every request.
        final ServingType servingType = ServingType.fromExternal(builder.servingType);
        this.servingMode = ServingMode.of(servingType.toOciServingType(), modelId);
        // A runtime failure while building the client is rethrown as OciEmbeddingException with
        // the original as its cause.
        try {
            this.client = GenerativeAiInferenceClient.builder().build(builder.authProvider);
        } catch (RuntimeException e) {
            throw new OciEmbeddingException(UtilMessages.format(UtilMessages.OCI_EMBED_CLIENT_CREATE_FAILED, e.getMessage()), e);
        }
        // Startup details are logged only after the client exists, so a failed construction logs
        // nothing here.
        verbose(UtilMessages.OCI_EMBED_STARTUP_SUMMARY, modelId, compartmentId, BATCH_SIZE);
        verbose(UtilMessages.OCI_EMBED_SERVING_MODE, servingType.external());
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
        // Ceiling division: 200 segments give (200 + 95) / 96 = 3 batches; an empty list gives 0,
        // the loop does not run, and an empty response is returned without any request.
        final int batches = (textSegments.size() + BATCH_SIZE - 1) / BATCH_SIZE;
        verbose(UtilMessages.OCI_EMBED_PROCESSING_TEXTS, textSegments.size(), batches);
        final List<Embedding> embeddings = new ArrayList<>(textSegments.size());
        // start moves by BATCH_SIZE and batch counts from 1 for the messages; the last slice stops
        // at the list end, so 200 segments give slices of 96, 96 and 8.
        for (int start = 0, batch = 1; start < textSegments.size(); start += BATCH_SIZE, batch++) {
            final List<String> inputs = textSegments.subList(start, Math.min(start + BATCH_SIZE, textSegments.size()))
                    .stream().map(TextSegment::text).toList();
            verbose(UtilMessages.OCI_EMBED_PROCESSING_BATCH, batch, batches, inputs.size());
            final List<List<Float>> vectors = embedBatch(inputs, batch);
            // Vectors are appended in the order the service returns them, so output position i
            // matches segment i only when each batch returns one vector per input, in input order.
            for (List<Float> vector : vectors) {
                final float[] values = new float[vector.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = vector.get(i);
                }
                embeddings.add(Embedding.from(values));
            }
            verbose(UtilMessages.OCI_EMBED_BATCH_DONE, batch, vectors.size());
        }
        verbose(UtilMessages.OCI_EMBED_TOTAL_DONE, embeddings.size());
        return Response.from(embeddings);
    }

    /**
     * Embeds one probe text on first use and keeps the length of its vector.
     */
    @Override
    public int dimension() {
        if (dimension == null) {
            // The probe goes through embedBatch, so it gets the same retries and exceptions as a
            // normal request and is reported as batch 1.
            dimension = embedBatch(List.of(DIMENSION_PROBE), 1).get(0).size();
            verbose(UtilMessages.OCI_EMBED_DIMENSION_DETECTED, dimension, modelId);
        }
        return dimension;
    }

    @Override
    public String modelName() {
        return modelId;
    }

    @Override
    public void close() {
        client.close();
    }

    private List<List<Float>> embedBatch(List<String> inputs, int batch) {
        // The request is built once and sent unchanged on every attempt.
        final EmbedTextDetails details = EmbedTextDetails.builder()
                .inputs(inputs)
                .servingMode(servingMode)
                .compartmentId(compartmentId)
                .build();
        // Holds the latest retryable failure. Every pass that does not return or throw sets it, so
        // it is non-null once the loop ends.
        RuntimeException last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                final long started = System.currentTimeMillis();
                final EmbedTextResult result = client.embedText(details);
                verbose(UtilMessages.OCI_EMBED_REQUEST_DONE, System.currentTimeMillis() - started);
                // A missing or empty answer is thrown as OciEmbeddingException, which the second
                // catch passes straight out, so this case ends the call on its first attempt.
                if (result == null || result.getEmbeddings() == null || result.getEmbeddings().isEmpty()) {
                    throw new OciEmbeddingException(UtilMessages.format(UtilMessages.OCI_EMBED_EMPTY_RESPONSE, batch));
                }
                return result.getEmbeddings();
            } catch (BmcException e) {
                // Status 429 and any status of 500 or more are retried; any other status, such as
                // 400 or 404, is logged and rethrown at once inside an OciEmbeddingException.
                if (e.getStatusCode() != 429 && e.getStatusCode() < 500) {
                    error(UtilMessages.OCI_EMBED_BATCH_NON_RETRYABLE, batch, e.getStatusCode(), e.getMessage());
                    throw new OciEmbeddingException(e.getMessage(), e);
                }
                error(UtilMessages.OCI_EMBED_BATCH_RETRY, batch, attempt, MAX_ATTEMPTS, e.getMessage());
                last = e;
            } catch (OciEmbeddingException e) {
                // Passes this method's own exceptions out unchanged; without this catch, the
                // RuntimeException catch below would retry them.
                throw e;
            } catch (RuntimeException e) {
                // Any other unchecked failure is retried like a 429 or 5xx, but its message is
                // left out of the log line.
                error(UtilMessages.OCI_EMBED_BATCH_RETRY_GENERIC, batch, attempt, MAX_ATTEMPTS);
                last = e;
            }
            // There is no wait after the last attempt; the loop ends and falls through to the
            // final failure.
            if (attempt < MAX_ATTEMPTS) {
                final long delay = RETRY_DELAY_MS * attempt;
                verbose(UtilMessages.OCI_EMBED_BATCH_RETRYING_IN, delay);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before giving up, so code further up the stack
                    // can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new OciEmbeddingException(UtilMessages.get(UtilMessages.OCI_EMBED_INTERRUPTED_RETRY), e);
                }
            }
        }
        // Reached only when every attempt failed with a retryable error; the exception carries the
        // last one as its cause.
        error(UtilMessages.OCI_EMBED_BATCH_ALL_RETRIES_FAILED, batch, MAX_ATTEMPTS);
        throw new OciEmbeddingException(
                UtilMessages.format(UtilMessages.OCI_EMBED_FAILED_AFTER_RETRIES, MAX_ATTEMPTS, last.getMessage()), last);
    }

    /**
     * A message is formatted only when a consumer is set, so with no consumer logging costs
     * nothing.
     */
    private void verbose(String key, Object... arguments) {
        if (verboseConsumer != null) {
            verboseConsumer.accept(UtilMessages.format(key, arguments));
        }
    }

    private void error(String key, Object... arguments) {
        if (errorConsumer != null) {
            errorConsumer.accept(UtilMessages.format(key, arguments));
        }
    }

    /**
     * Builds the model; the serving type is "on-demand" (the default) or "dedicated", where the
     * model id names the endpoint.
     */
    public static final class Builder {
        private String modelId;
        private String compartmentId;
        private String servingType;
        private Consumer<String> verboseConsumer;
        private Consumer<String> errorConsumer;
        /**
         * Passed to the OCI client builder in the model's constructor; this builder checks none of
         * its fields.
         */
        private BasicAuthenticationDetailsProvider authProvider;

        private Builder() {
        }

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder servingType(String servingType) {
            this.servingType = servingType;
            return this;
        }

        public Builder verboseConsumer(Consumer<String> verboseConsumer) {
            this.verboseConsumer = verboseConsumer;
            return this;
        }

        public Builder errorConsumer(Consumer<String> errorConsumer) {
            this.errorConsumer = errorConsumer;
            return this;
        }

        public Builder authProvider(BasicAuthenticationDetailsProvider authProvider) {
            this.authProvider = authProvider;
            return this;
        }

        /**
         * Each call makes a new model with its own client, which that model's close() releases.
         */
        public OciEmbeddingModel build() {
            return new OciEmbeddingModel(this);
        }
    }
}
