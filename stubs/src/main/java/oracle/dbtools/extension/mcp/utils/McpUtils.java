package oracle.dbtools.extension.mcp.utils;

/**
 * Stand-in for the MCP helpers of the SQL command-line library: the output format of MCP calls and
 * the tagging of their SQL with a comment.
 */
public final class McpUtils {

    /** The {@code sqlformat} of MCP output: CSV with a header line. */
    public static final String MCP_RETURN_FORMAT = "csv";

    private McpUtils() {
    }

    /** The text with every comment opener and closer taken out, so it can sit inside a block comment. */
    public static String sanitizeSqlComments(String text) {
        String sanitized = text == null ? "" : text;
        String previous;
        do {
            previous = sanitized;
            sanitized = sanitized.replace("/*", "").replace("*/", "");
        } while (!sanitized.equals(previous));
        return sanitized;
    }

    /** Puts the comment after the first word of the SQL (its command keyword). */
    public static String injectAfterFirstWord(String sql, String comment) {
        int start = 0;
        while (start < sql.length() && Character.isWhitespace(sql.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < sql.length() && !Character.isWhitespace(sql.charAt(end))) {
            end++;
        }
        if (end == start) {
            return sql;
        }
        return sql.substring(0, end) + ' ' + comment + sql.substring(end);
    }
}
