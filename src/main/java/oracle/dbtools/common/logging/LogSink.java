package oracle.dbtools.common.logging;

/**
 * Where the program's log messages are written.
 */
public interface LogSink extends LogMessage.Sink {
}
