package oracle.dbtools.app;

import java.util.regex.Pattern;

/**
 * Stand-in for the SQL recognizer of the SQL command-line library: hides the passwords that
 * statements carry ({@code IDENTIFIED BY secret}, {@code PASSWORD secret}).
 */
public final class SqlRecognizer {

    private static final Pattern PASSWORD = Pattern
            .compile("(?i)\\b(identified\\s+by|password)(\\s+)(\"[^\"]*\"|'[^']*'|[^\\s;]+)");

    private SqlRecognizer() {
    }

    /** The SQL with each password replaced by asterisks. */
    public static String reductPwd(String sql) {
        return sql == null ? null : PASSWORD.matcher(sql).replaceAll("$1$2*****");
    }
}
