package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the Oracle JDBC driver's connection type. Connections of the database stand-in
 * ({@code oracle.dbtools.stubs.database}) implement it, so code that checks for it finds them.
 */
public interface OracleConnection extends Connection {
}
