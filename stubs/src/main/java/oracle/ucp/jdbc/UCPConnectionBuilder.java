package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.ConnectionBuilder;
import java.sql.SQLException;
import java.sql.ShardingKey;

/**
 * Stand-in for the Universal Connection Pool's connection builder: borrows a connection from its
 * pool with the user and password given to it.
 */
public class UCPConnectionBuilder implements ConnectionBuilder {
    private final PoolDataSource pool;
    private String user;
    private String password;

    UCPConnectionBuilder(PoolDataSource pool) {
        this.pool = pool;
    }

    @Override
    public UCPConnectionBuilder user(String user) {
        this.user = user;
        return this;
    }

    @Override
    public UCPConnectionBuilder password(String password) {
        this.password = password;
        return this;
    }

    @Override
    public UCPConnectionBuilder shardingKey(ShardingKey shardingKey) {
        return this;
    }

    @Override
    public UCPConnectionBuilder superShardingKey(ShardingKey superShardingKey) {
        return this;
    }

    @Override
    public Connection build() throws SQLException {
        return pool.getConnection(user, password, null);
    }
}
