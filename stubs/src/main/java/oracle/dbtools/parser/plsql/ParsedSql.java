package oracle.dbtools.parser.plsql;

import java.util.Locale;

import oracle.dbtools.parser.Parsed;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Stand-in for the SQL parser of the SQL command-line library. It recognizes the kind of each
 * statement of a script by its command keyword: the root's text lists them, {@code select} for a
 * query ({@code SELECT} or {@code WITH}), else the keyword in lower case.
 */
public final class ParsedSql implements Parsed {

    private final String root;

    public ParsedSql(String sql) {
        StringBuilder kinds = new StringBuilder();
        for (String statement : SqlClCommandsRunner.statements(sql)) {
            String keyword = SqlClCommandsRunner.keyword(statement).toLowerCase(Locale.ROOT);
            kinds.append(kinds.length() == 0 ? "" : " ").append("with".equals(keyword) ? "select" : keyword);
        }
        this.root = kinds.length() == 0 ? null : kinds.toString();
    }

    @Override
    public Object getRoot() {
        return root;
    }
}
