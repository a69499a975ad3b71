package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.HttpStatusException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;

/**
 * Turns a failed database call into the HTTP status its client gets.
 */
public final class JDBCServletResponseExceptions {

    private JDBCServletResponseExceptions() {
    }

    /**
     * An error that a PL/SQL block raised for its caller (ORA-20000 to ORA-20999) is the client's:
     * 400; any other is the server's: 500. The reason carries the database's message.
     */
    public static HttpStatusException handle(SQLException e) {
        Reason reason = Reason.reason("sql", Translatables.notTranslatable(String.valueOf(e.getMessage())));
        int code = e.getErrorCode();
        if (code >= 20000 && code <= 20999) {
            return new BadRequestException(e, reason);
        }
        return new InternalServerException(e, reason);
    }
}
