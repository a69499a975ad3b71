package oracle.dbtools.common.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

/**
 * The program's OpenTelemetry tracer, taken from the globally registered OpenTelemetry (a no-op
 * one when none is registered).
 */
public final class OrdsTracer {
    private static final String INSTRUMENTATION_NAME = "oracle.dbtools";

    private OrdsTracer() {
    }

    public static Tracer tracer() {
        return GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME);
    }

    /**
     * Marks the span as failed with the throwable, which is recorded as an exception event.
     */
    public static void recordSpanError(Span span, Throwable t) {
        span.recordException(t);
        span.setStatus(StatusCode.ERROR, String.valueOf(t.getMessage()));
    }
}
