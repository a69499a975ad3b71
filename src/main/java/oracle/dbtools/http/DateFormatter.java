package oracle.dbtools.http;

/**
 * The formatter of HTTP dates.
 */
public class DateFormatter {
}
