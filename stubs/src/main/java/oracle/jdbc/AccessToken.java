package oracle.jdbc;

/**
 * Stand-in for the Oracle JDBC driver's access token type, which a pool data source can be given a
 * supplier of.
 */
public interface AccessToken {
}
