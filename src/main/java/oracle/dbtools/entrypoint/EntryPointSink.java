package oracle.dbtools.entrypoint;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Writes log messages of the level {@code INFO} and above to the standard error stream of the
 * system state, one line each, with the thrown exception's trace.
 */
public final class EntryPointSink implements LogSink {

    private EntryPointSink(SystemState context) {
        this.context = context;
    }

    public static EntryPointSink using(SystemState context) {
        return new EntryPointSink(context);
    }

    public SystemState context() {
        return context;
    }

    /**
     * Sets this sink, and a log that writes to it, in the services.
     */
    public Services.Builder inject(Services.Builder services) {
        services.set(LogSink.class, this);
        services.set(LogMessage.Sink.class, this);
        services.set(Log.class, new LogPipe(context.clock(), this));
        return services;
    }

    @Override
    public void log(LogMessage message) {
        if (message.level().intValue() < Level.INFO.intValue()) {
            return;
        }
        synchronized (context.err()) {
            context.err().println(TIME.format(message.time()) + " " + message.level() + " " + message.text());
            if (message.thrown() != null) {
                message.thrown().printStackTrace(context.err());
            }
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC);

    private final SystemState context;
}
