package oracle.dbtools.runner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;

/**
 * Stand-in for the script runner of the SQL command-line library. It splits a script into
 * statements (SQL ends at {@code ;} or a line holding only {@code /}; a PL/SQL block or a stored
 * unit only at such a line), runs each over JDBC on the given connection with the context's bind
 * variables for its {@code :NAME} references, and returns the output: query rows in the
 * context's {@code sqlformat}, the row count of DML, and the error of a failing statement (which
 * sets the {@code sqldev.error} property). Commands that reach outside the database session
 * ({@code HOST}, {@code SPOOL}, {@code CONNECT}, {@code @script} and the like) are refused: the
 * runner stops and sets {@code script.runner.restricted} with its message.
 */
public final class SqlClCommandsRunner {

    private static final Set<String> RESTRICTED = Set.of("HOST", "SPOOL", "CONNECT", "CONN", "DISCONNECT", "EXIT",
            "QUIT", "START", "SAVE", "EDIT", "GET", "STORE", "CD", "@", "@@", "!", "$");
    private static final Pattern STORED_UNIT = Pattern.compile(
            "(?is)CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b.*");

    private final ScriptRunnerContext context;
    private final Connection connection;

    private SqlClCommandsRunner(ScriptRunnerContext context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the script and returns its output. */
    public String run(String script) {
        StringBuilder out = new StringBuilder();
        for (String statement : statements(script)) {
            String restricted = restrictedMessage(statement);
            if (restricted != null) {
                context.putProperty("script.runner.restricted", Boolean.TRUE);
                context.putProperty("script.runner.restricted.message", restricted);
                break;
            }
            try {
                execute(statement, out);
            } catch (SQLException e) {
                context.putProperty("sqldev.error", Boolean.TRUE);
                out.append("Error: ").append(e.getMessage()).append('\n');
            }
        }
        return out.toString();
    }

    /** The refusal of the first command of the script that reaches outside the session, or null. */
    public static String restrictedMessage(String script) {
        for (String statement : statements(script)) {
            String keyword = keyword(statement);
            if (RESTRICTED.contains(keyword)) {
                return "The command " + keyword + " is not available in restricted mode";
            }
        }
        return null;
    }

    private void execute(String statement, StringBuilder out) throws SQLException {
        List<String> names = new ArrayList<>();
        String sql = positionalBinds(statement, names);
        try (PreparedStatement prepared = connection.prepareStatement(sql)) {
            Map<String, Bind> binds = context.getVarMap();
            for (int i = 0; i < names.size(); i++) {
                Bind bind = binds.get(names.get(i).toUpperCase(Locale.ROOT));
                prepared.setString(i + 1, bind == null ? null : bind.getValue());
            }
            if (prepared.execute()) {
                ResultSetFormatter.format(prepared.getResultSet(), context.getProperty("sqlformat"), out);
                return;
            }
            String keyword = keyword(statement);
            if (Set.of("INSERT", "UPDATE", "DELETE", "MERGE").contains(keyword)) {
                int count = prepared.getUpdateCount();
                String verb = keyword.toLowerCase(Locale.ROOT);
                out.append(count).append(count == 1 ? " row " : " rows ")
                        .append(verb).append(verb.endsWith("e") ? "d.\n" : "ed.\n");
            }
        }
    }

    /** The statements of a script, without their {@code ;} (kept on PL/SQL) or {@code /} lines. */
    public static List<String> statements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < script.length()) {
            if (lineStart(script, i) && script.substring(i, lineEnd(script, i)).trim().equals("/")) {
                add(statements, current);
                i = lineEnd(script, i);
                continue;
            }
            int skip = skipQuotedOrComment(script, i);
            if (skip > i) {
                current.append(script, i, skip);
                i = skip;
                continue;
            }
            char c = script.charAt(i++);
            if (c == ';' && !plsql(current.toString())) {
                add(statements, current);
            } else if (c == '\n' && RESTRICTED.contains(keyword(current.toString()))) {
                add(statements, current);
            } else {
                current.append(c);
            }
        }
        add(statements, current);
        return statements;
    }

    /** The statement's command keyword in upper case, after any comments; "" when it has none. */
    public static String keyword(String statement) {
        int i = 0;
        while (i < statement.length()) {
            int skip = skipQuotedOrComment(statement, i);
            if (skip > i && statement.charAt(i) != '\'' && statement.charAt(i) != '"') {
                i = skip;
            } else if (Character.isWhitespace(statement.charAt(i))) {
                i++;
            } else {
                break;
            }
        }
        if (i < statement.length() && "@!$".indexOf(statement.charAt(i)) >= 0) {
            return statement.startsWith("@@", i) ? "@@" : String.valueOf(statement.charAt(i));
        }
        int end = i;
        while (end < statement.length() && (Character.isLetterOrDigit(statement.charAt(end)) || statement.charAt(end) == '_')) {
            end++;
        }
        return statement.substring(i, end).toUpperCase(Locale.ROOT);
    }

    private static boolean plsql(String statement) {
        String keyword = keyword(statement);
        return keyword.equals("BEGIN") || keyword.equals("DECLARE")
                || (keyword.equals("CREATE") && STORED_UNIT.matcher(statement.strip()).matches());
    }

    /** Replaces the {@code :NAME} binds outside quotes and comments with {@code ?}, collecting the names. */
    private static String positionalBinds(String statement, List<String> names) {
        StringBuilder sql = new StringBuilder();
        int i = 0;
        while (i < statement.length()) {
            int skip = skipQuotedOrComment(statement, i);
            if (skip > i) {
                sql.append(statement, i, skip);
                i = skip;
                continue;
            }
            char c = statement.charAt(i);
            int end = i + 1;
            while (c == ':' && end < statement.length() && (Character.isLetterOrDigit(statement.charAt(end)) || statement.charAt(end) == '_')) {
                end++;
            }
            boolean bind = end > i + 1 && Character.isLetter(statement.charAt(i + 1))
                    && (i == 0 || (statement.charAt(i - 1) != ':' && !Character.isLetterOrDigit(statement.charAt(i - 1))));
            if (bind) {
                names.add(statement.substring(i + 1, end));
                sql.append('?');
                i = end;
            } else {
                sql.append(c);
                i++;
            }
        }
        return sql.toString();
    }

    /** The index after the quoted text or comment starting at i, or i when none starts there. */
    private static int skipQuotedOrComment(String text, int i) {
        if (text.startsWith("--", i)) {
            return lineEnd(text, i);
        }
        if (text.startsWith("/*", i)) {
            int end = text.indexOf("*/", i + 2);
            return end < 0 ? text.length() : end + 2;
        }
        char c = text.charAt(i);
        if (c == '\'' || c == '"') {
            int end = text.indexOf(c, i + 1);
            return end < 0 ? text.length() : end + 1;
        }
        return i;
    }

    private static boolean lineStart(String text, int i) {
        return i == 0 || text.charAt(i - 1) == '\n';
    }

    private static int lineEnd(String text, int i) {
        int end = text.indexOf('\n', i);
        return end < 0 ? text.length() : end + 1;
    }

    private static void add(List<String> statements, StringBuilder current) {
        if (!current.toString().isBlank()) {
            statements.add(current.toString().strip());
        }
        current.setLength(0);
    }

    /**
     * Builds a {@link SqlClCommandsRunner}.
     */
    public static final class Builder {
        private ScriptRunnerContext context;
        private Connection connection;

        private Builder() {
        }

        public Builder context(ScriptRunnerContext context) {
            this.context = context;
            return this;
        }

        public Builder connection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public SqlClCommandsRunner build() {
            return new SqlClCommandsRunner(context, connection);
        }
    }
}
