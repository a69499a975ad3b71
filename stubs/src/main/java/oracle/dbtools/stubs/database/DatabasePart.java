package oracle.dbtools.stubs.database;

import java.sql.SQLException;
import java.util.List;

/**
 * One part of the Oracle database stand-in: the dictionary tables and views that a part of the
 * program reads, and the PL/SQL blocks it sends. A part is registered with one line in
 * {@code META-INF/services/oracle.dbtools.stubs.database.DatabasePart}.
 */
public interface DatabasePart {

    /**
     * H2 statements that create this part's tables and views. They run when a database is first
     * opened in this JVM, as the user that opens it, so they must be idempotent
     * ({@code CREATE ... IF NOT EXISTS}, {@code CREATE OR REPLACE VIEW}).
     */
    default List<String> dictionary() {
        return List.of();
    }

    /**
     * @return the block runner for this PL/SQL text, or null when the block is not one of this
     *         part's
     */
    default PlsqlBlock block(String plsql) {
        return null;
    }

    /**
     * Rewrites SQL text (not PL/SQL) that H2 can't run as sent; returns it unchanged otherwise.
     */
    default String rewrite(String sql) {
        return sql;
    }

    /**
     * Runs a PL/SQL block against the H2 database.
     */
    @FunctionalInterface
    interface PlsqlBlock {
        void run(PlsqlCall call) throws SQLException;
    }
}
