package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * The program's log. A message may be any object: a {@link Throwable} is logged with its stack
 * trace, anything else by its string form.
 */
public interface Log {

    /**
     * Records one message at the given level.
     */
    void log(Level level, Object message);

    default boolean isLoggable(Level level) {
        return true;
    }

    default void severe(Object message) {
        log(Level.SEVERE, message);
    }

    default void warning(Object message) {
        log(Level.WARNING, message);
    }

    default void info(Object message) {
        log(Level.INFO, message);
    }

    default void fine(Object message) {
        log(Level.FINE, message);
    }

    default void finer(Object message) {
        log(Level.FINER, message);
    }

    default void finest(Object message) {
        log(Level.FINEST, message);
    }
}
