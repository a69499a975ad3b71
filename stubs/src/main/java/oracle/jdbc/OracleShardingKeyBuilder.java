package oracle.jdbc;

import java.sql.ShardingKeyBuilder;

/**
 * Stand-in for the Oracle JDBC driver's sharding key builder. The database stand-in is not
 * sharded, so no data source hands one out.
 */
public interface OracleShardingKeyBuilder extends ShardingKeyBuilder {
}
