/*
 * Checks that a table name is a simple identifier and returns it upper-cased; anything else throws
 * a bad request.
 */
package oracle.dbtools.rag.utils;

import java.util.Locale;
import java.util.regex.Pattern;

public final class RagObjectNames {
  /**
   * One letter, then up to 127 letters, digits, _, $ or #, so 1 to 128 characters.
   */
  private static final Pattern SIMPLE_SQL_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_$#]{0,127}$");

  private RagObjectNames() {
  }

  public static String normalizeTableName(String value) {
    String normalized = RagStrings.trimToNull(value);
    if (normalized == null || !SIMPLE_SQL_NAME.matcher(normalized).matches()) {
      throw RagRequestExceptions.badRequest("TABLE_NAME_SIMPLE_IDENTIFIER");
    }
    // Locale.ROOT keeps the upper-casing independent of the default locale.
    return normalized.toUpperCase(Locale.ROOT);
  }
}
