package oracle.dbtools.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stand-in for the result formatter of the SQL command-line library: writes the rows of a query
 * as CSV (a header line of quoted column names, then one line per row; text quoted, numbers bare,
 * nulls empty), up to the maximum number of rows and lines.
 */
public final class ResultSetFormatter {

    private static volatile int maxLines = Integer.MAX_VALUE;
    private static volatile int maxRows = Integer.MAX_VALUE;

    private ResultSetFormatter() {
    }

    public static void setMaxLines(int lines) {
        maxLines = lines;
    }

    public static void setMaxRows(int rows) {
        maxRows = rows;
    }

    /**
     * Appends the rows in the given format.
     * @throws IllegalArgumentException for a format other than {@code csv}
     */
    public static void format(ResultSet rows, String format, StringBuilder out) throws SQLException {
        if (!"csv".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Unsupported sqlformat: " + format);
        }
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= columns; i++) {
            line.append(i > 1 ? "," : "").append(quoted(meta.getColumnLabel(i)));
        }
        out.append(line).append('\n');
        int written = 0;
        int lines = 1;
        while (written < maxRows && lines < maxLines && rows.next()) {
            line.setLength(0);
            for (int i = 1; i <= columns; i++) {
                String value = rows.getString(i);
                line.append(i > 1 ? "," : "");
                if (value != null) {
                    line.append(numeric(meta.getColumnType(i)) ? value : quoted(value));
                }
            }
            out.append(line).append('\n');
            written++;
            lines++;
        }
    }

    private static boolean numeric(int type) {
        switch (type) {
        case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
        case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
            return true;
        default:
            return false;
        }
    }

    private static String quoted(String text) {
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}
