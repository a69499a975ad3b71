package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import oracle.dbtools.common.util.Text;
import oracle.jdbc.OracleConnection;

/**
 * Maps the MCP (Model Context Protocol) OAuth request context onto the
 * JDBC <i>client info</i> values of a connection. Every value is set under
 * the {@code CLIENTCONTEXT} namespace.
 *
 * <p>Callers apply the values with {@link #apply(Connection, Values)} and
 * reset them with {@link #clear(Connection)}, so a pooled session does not
 * keep a previous OAuth identity.
 */
public final class McpClientContext {

  /** JDBC client-info namespace the attributes are set under. */
  public static final String NAMESPACE = "CLIENTCONTEXT";

  /** Authenticated principal. */
  public static final String OAUTH_PRINCIPAL = "OAUTH_PRINCIPAL";

  /** OAuth subject ({@code sub} claim). */
  public static final String OAUTH_SUB = "OAUTH_SUB";

  /** OAuth issuer ({@code iss} claim). */
  public static final String OAUTH_ISSUER = "OAUTH_ISSUER";

  /** OAuth flow used for the request. */
  public static final String OAUTH_MODE = "OAUTH_MODE";

  /** Optional human-readable OAuth client name. */
  public static final String OAUTH_CLIENT_NAME = "OAUTH_CLIENT_NAME";

  /** Per-request ECID. */
  public static final String REQUEST_ECID = "REQUEST_ECID";

  /** Application roles of the principal, or empty. */
  public static final String OAUTH_APP_ROLES = "OAUTH_APP_ROLES";

  /** Application scopes of the principal, or empty. */
  public static final String OAUTH_APP_SCOPES = "OAUTH_APP_SCOPES";

  /** Maximum length a single client-info attribute value is truncated to. */
  static final int ATTRIBUTE_MAX_BYTES = 4000;

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private McpClientContext() {}

  /**
   * Sets the MCP-related client-info attributes on the given connection.
   * No-op if {@code conn} is not an Oracle connection. Values are
   * truncated to {@link #ATTRIBUTE_MAX_BYTES}.
   */
  public static void apply(Connection conn, Values values) throws SQLException {
    // Checked before the connection type, so a null values argument fails even for a non-Oracle
    // connection.
    Objects.requireNonNull(values, "values");
    if (!isOracleConnection(conn)) {
      return;
    }
    // All eight keys are always written, and a null field becomes an empty string, so a field left
    // null clears the value from an earlier request.
    Properties props = new Properties();
    setProperty(props, OAUTH_PRINCIPAL, values.oauthPrincipal());
    setProperty(props, OAUTH_SUB, values.oauthSub());
    setProperty(props, OAUTH_ISSUER, values.oauthIssuer());
    setProperty(props, OAUTH_MODE, values.oauthMode());
    setProperty(props, OAUTH_CLIENT_NAME, values.oauthClientName());
    setProperty(props, REQUEST_ECID, values.requestEcid());
    setProperty(props, OAUTH_APP_ROLES, values.oauthAppRoles());
    setProperty(props, OAUTH_APP_SCOPES, values.oauthAppScopes());
    // One setClientInfo call carries every key, rather than one round of calls per attribute.
    conn.setClientInfo(props);
  }

  /**
   * Clears every MCP-related attribute on the given connection. No-op if
   * {@code conn} is not an Oracle connection.
   */
  public static void clear(Connection conn) throws SQLException {
    if (!isOracleConnection(conn)) {
      return;
    }
    Properties props = new Properties();
    // Driven by ATTRIBUTES rather than by apply, so a key added to apply but not to ATTRIBUTES
    // would survive clear on a pooled session.
    for (String attribute : ATTRIBUTES) {
      props.setProperty(clientInfoKey(attribute), "");
    }
    conn.setClientInfo(props);
  }

  private static boolean isOracleConnection(Connection conn) {
    return JDBCTypes.isInstanceOf(OracleConnection.class, conn);
  }

  private static void setProperty(Properties props, String attribute, CharSequence value) {
    props.setProperty(
        clientInfoKey(attribute),
        value == null ? "" : Text.truncate(value, ATTRIBUTE_MAX_BYTES));
  }

  /** Returns the fully-qualified client-info key for the given attribute. */
  static String clientInfoKey(String attribute) {
    // For example OAUTH_SUB becomes "CLIENTCONTEXT.OAUTH_SUB".
    return NAMESPACE + "." + attribute;
  }

  /**
   * Snapshot of MCP request context. All fields are optional — null
   * values are rendered as empty strings under the corresponding
   * client-info key, which clears any prior value.
   */
  public record Values(
      CharSequence oauthPrincipal,
      CharSequence oauthSub,
      CharSequence oauthIssuer,
      CharSequence oauthMode,
      CharSequence oauthClientName,
      CharSequence requestEcid,
      CharSequence oauthAppRoles,
      CharSequence oauthAppScopes) {}

  /**
   * Must list the same keys that apply writes. It is declared last, but static initialization
   * finishes before clear can run.
   */
  private static final List<String> ATTRIBUTES =
      List.of(
          OAUTH_PRINCIPAL,
          OAUTH_SUB,
          OAUTH_ISSUER,
          OAUTH_MODE,
          OAUTH_CLIENT_NAME,
          REQUEST_ECID,
          OAUTH_APP_ROLES,
          OAUTH_APP_SCOPES);
}
