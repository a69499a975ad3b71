/*
 * A single shared instance forwards every message to the JDK logger named oracle.dbtools, so level
 * filtering and handlers follow that logger's configuration.
 */
package oracle.dbtools.common.di;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log used when no other is configured: it writes through java.util.logging.
 */
public final class FallbackLog implements Log {

    private FallbackLog() {
    }

    public static Log log() {
        return INSTANCE;
    }

    @Override
    public void log(Level level, Object message) {
        // A Throwable is passed as the record's thrown value, so its stack trace is kept.
        // String.valueOf turns a null message into "null".
        if (message instanceof Throwable) {
            Throwable thrown = (Throwable) message;
            LOGGER.log(level, String.valueOf(thrown.getMessage()), thrown);
        } else {
            LOGGER.log(level, String.valueOf(message));
        }
    }

    @Override
    public boolean isLoggable(Level level) {
        return LOGGER.isLoggable(level);
    }

    private static final Logger LOGGER = Logger.getLogger("oracle.dbtools");

    private static final FallbackLog INSTANCE = new FallbackLog();
}
