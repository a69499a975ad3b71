/*
 * Builds the HTTP exceptions the rag code throws: bad-request and not-found errors carry a "rag"
 * reason whose message RagMessages looks up by message id and arguments. SQL failures from
 * creating a physical vector table are matched by Oracle error code to specific bad-request
 * messages, and other SQL errors go to the JDBC servlet exception handler.
 */
package oracle.dbtools.rag.utils;

import java.sql.SQLException;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.rag.RagMessages;

public final class RagRequestExceptions {
  /**
   * Oracle error codes, compared with SQLException.getErrorCode in
   * physicalVectorTableCreateException.
   */
  private static final int ORACLE_TABLESPACE_QUOTA_EXCEEDED = 1536;

  private static final int ORACLE_NO_TABLESPACE_QUOTA = 1950;

  private static final int ORACLE_NAME_ALREADY_USED = 955;

  private static final int ORACLE_VECTOR_NON_ASSM_TABLESPACE = 43853;

  private RagRequestExceptions() {
  }

  public static BadRequestException badRequest(String messageId, Object... arguments) {
    return new BadRequestException(reason(messageId, arguments));
  }

  public static BadRequestException badRequest(Throwable cause, String messageId, Object... arguments) {
    return new BadRequestException(cause, reason(messageId, arguments));
  }

  public static NotFoundException notFound(String messageId, Object... arguments) {
    return new NotFoundException(reason(messageId, arguments));
  }

  /**
   * Returns the formatted text alone, without wrapping it in an exception.
   */
  public static String message(String messageId, Object... arguments) {
    return RagMessages.format(messageId, arguments);
  }

  public static RuntimeException sqlException(SQLException exception) {
    return JDBCServletResponseExceptions.handle(exception);
  }

  public static RuntimeException physicalVectorTableCreateException(SQLException exception) {
    String message = exception.getMessage();
    switch (exception.getErrorCode()) {
    case ORACLE_NAME_ALREADY_USED:
      return badRequest(exception, "PHYSICAL_TABLE_NAME_ALREADY_USED");
    case ORACLE_TABLESPACE_QUOTA_EXCEEDED:
      return badRequest(exception, "PHYSICAL_TABLE_TABLESPACE_QUOTA_EXCEEDED");
    case ORACLE_NO_TABLESPACE_QUOTA:
      return badRequest(exception, "PHYSICAL_TABLE_TABLESPACE_QUOTA_REQUIRED");
    case ORACLE_VECTOR_NON_ASSM_TABLESPACE:
      return badRequest(exception, "PHYSICAL_TABLE_VECTOR_TABLESPACE_UNSUPPORTED");
    // For example, a code of 0 whose message contains ORA-43853 still gets the
    // unsupported-tablespace message, while any other unmatched error goes to sqlException.
    default:
      // Also match the error text when the error code differs
      return ((message != null) && message.contains("ORA-43853"))
          ? badRequest(exception, "PHYSICAL_TABLE_VECTOR_TABLESPACE_UNSUPPORTED")
          : sqlException(exception);
    }
  }

  /**
   * Every exception built here shares this "rag" reason domain.
   */
  private static Reason reason(String messageId, Object... arguments) {
    return Reason.reason("rag", RagMessages.from(messageId, arguments));
  }
}
