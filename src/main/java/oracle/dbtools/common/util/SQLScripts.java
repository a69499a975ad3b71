package oracle.dbtools.common.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Runs a script of SQL statements and PL/SQL blocks on a connection, the way a SQL command line
 * does, and reports its output as text. A PL/SQL block (one that starts with {@code BEGIN},
 * {@code DECLARE} or {@code CREATE ... PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE}) ends at a line
 * holding only {@code /}; any other statement ends at a line that ends with {@code ;} (or at a
 * {@code /} line). Lines starting with {@code --} or {@code REM} are skipped.
 * <p>
 * The output holds, for each statement in turn: {@code PL/SQL procedure successfully completed.}
 * for a block, the values of each row of a query (one line per row, separated by tabs), and
 * {@code Statement processed.} for any other statement. The script stops at the first failure,
 * whose error ends the output as {@code ORA-nnnnn: message}.
 */
public final class SQLScripts {

    private SQLScripts() {
    }

    /**
     * Runs the script and returns its output, errors included.
     */
    public static String execute(Connection connection, String script) throws IOException {
        return executeWithResponse(connection, script).second();
    }

    /**
     * Runs the script.
     *
     * @return whether every statement succeeded, and the output
     */
    public static Pair<Boolean, String> executeWithResponse(Connection connection, String script) throws IOException {
        StringBuilder output = new StringBuilder();
        for (String statement : statements(script)) {
            try (Statement stmt = connection.createStatement()) {
                if (isBlock(statement)) {
                    stmt.execute(statement);
                    line(output, BLOCK_COMPLETED);
                } else if (stmt.execute(statement)) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        rows(rs, output);
                    }
                } else {
                    line(output, STATEMENT_PROCESSED);
                }
            } catch (SQLException e) {
                line(output, error(e));
                return Pair.of(false, output.toString());
            }
        }
        return Pair.of(true, output.toString());
    }

    static List<String> statements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (current.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--")
                    || trimmed.toUpperCase(Locale.ROOT).startsWith("REM "))) {
                continue;
            }
            if ("/".equals(trimmed)) {
                add(statements, current);
                continue;
            }
            current.append(line).append('\n');
            if (!isBlock(current.toString()) && trimmed.endsWith(";")) {
                String text = current.toString().trim();
                current.setLength(0);
                current.append(text, 0, text.length() - 1);
                add(statements, current);
            }
        }
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        String text = current.toString().trim();
        if (!text.isEmpty()) {
            statements.add(text);
        }
        current.setLength(0);
    }

    private static boolean isBlock(String statement) {
        return BLOCK_START.matcher(statement).lookingAt();
    }

    private static void rows(ResultSet rs, StringBuilder output) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (i > 1) {
                    row.append('\t');
                }
                row.append(rs.getString(i));
            }
            line(output, row.toString());
        }
    }

    private static String error(SQLException e) {
        String message = String.valueOf(e.getMessage()).split("\\r?\\n")[0];
        if (message.startsWith("ORA-")) {
            return message;
        }
        return String.format("ORA-%05d: %s", e.getErrorCode(), message);
    }

    private static void line(StringBuilder output, String text) {
        output.append(text).append(System.lineSeparator());
    }

    private static final Pattern BLOCK_START = Pattern.compile(
            "\\s*(?:BEGIN|DECLARE|CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE))\\b",
            Pattern.CASE_INSENSITIVE);
    private static final String BLOCK_COMPLETED = "PL/SQL procedure successfully completed.";
    private static final String STATEMENT_PROCESSED = "Statement processed.";
}
