/*
 * Holds one log record: its time, its level and the logged object, which may be an exception.
 * text() renders either case as a string, and Sink is where records are delivered.
 */
package oracle.dbtools.common.logging;

import java.time.Instant;
import java.util.logging.Level;

/**
 * One logged message.
 */
public final class LogMessage {

    public LogMessage(Instant time, Level level, Object message) {
        this.time = time;
        this.level = level;
        this.message = message;
    }

    public Instant time() {
        return time;
    }

    public Level level() {
        return level;
    }

    /**
     * The thrown exception, when the message is one.
     */
    public Throwable thrown() {
        return message instanceof Throwable ? (Throwable) message : null;
    }

    public String text() {
        Throwable thrown = thrown();
        // Both branches go through String.valueOf, so a null message prints as "null" rather than
        // failing.
        return thrown == null ? String.valueOf(message) : String.valueOf(thrown);
    }

    /**
     * Takes logged messages.
     */
    public interface Sink {

        void log(LogMessage message);
    }

    private final Instant time;
    private final Level level;
    private final Object message;
}
