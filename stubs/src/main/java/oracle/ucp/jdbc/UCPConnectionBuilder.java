package oracle.ucp.jdbc;

import java.sql.ConnectionBuilder;

/**
 * Stand-in for the Universal Connection Pool's connection builder, the type that
 * {@link PoolDataSource#createConnectionBuilder()} names; the stand-in pool makes none.
 */
public abstract class UCPConnectionBuilder implements ConnectionBuilder {
}
