package oracle.dbtools.common.logging;

import java.time.Clock;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A log that stamps each message with the clock's time and hands it to a sink.
 */
public class LogPipe implements Log {

    public LogPipe(Clock clock, LogMessage.Sink sink) {
        this.clock = clock;
        this.sink = sink;
    }

    @Override
    public void log(Level level, Object message) {
        sink.log(new LogMessage(clock.instant(), level, message));
    }

    private final Clock clock;
    private final LogMessage.Sink sink;
}
