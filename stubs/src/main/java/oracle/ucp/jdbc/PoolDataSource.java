/*
 * Declares the pool data source's methods. Here each call goes to ConnectionPool, which stores a
 * setter's first argument under the name after "set" and reads it back by the getter's name.
 */
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.jdbc.AccessToken;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.config.PoolProperties;
import oracle.ucp.config.PoolProperty;

/**
 * Stand-in for the Universal Connection Pool's pool data source. {@link PoolDataSourceFactory}
 * makes a working one that pools physical connections of any JDBC driver.
 */
public interface PoolDataSource extends DataSource {

    /**
     * Resolves the host names of a connect string for the pool.
     */
    interface HostnameResolver {
    }

    /**
     * Like the other getConnection overloads here, this ignores its arguments and logs in with the
     * stored User and Password, where UCP uses the given credentials and labels.
     */
    Connection getConnection(String username, String password, Properties labels) throws SQLException;
    ConnectionInitializationCallback getConnectionInitializationCallback();
    Duration getConnectionWaitDuration();
    JDBCConnectionPoolStatistics getStatistics();
    /**
     * Throws SQLFeatureNotSupportedException here instead of giving a builder.
     */
    OracleShardingKeyBuilder createShardingKeyBuilder();
    PoolProperties getPoolProperties();
    Properties getConnectionFactoryProperties();
    Properties getConnectionProperties();
    Properties getPdbRoles();
    String getConnectionFactoryClassName();
    String getConnectionFactoryProperty(String propertyName);
    String getConnectionPoolName();
    String getConnectionProperty(String propertyName);
    String getDataSourceName();
    String getDatabaseName();
    String getDescription();
    String getNetworkProtocol();
    String getONSConfiguration() throws SQLException;
    String getPassword();
    String getPoolProperty(String name) throws SQLException;
    String getRoleName();
    String getSQLForValidateConnection();
    String getServerName();
    String getServiceName();
    String getURL();
    String getUser();
    UCPConnectionBuilder createConnectionBuilder();
    /**
     * A primitive getter other than getBorrowedConnectionsCount returns null here for a value
     * never set, which the proxy turns into a NullPointerException, where UCP gives its default or
     * live count.
     */
    boolean getFastConnectionFailoverEnabled();
    boolean getShardingMode();
    boolean getValidateConnectionOnBorrow();
    boolean isCommitOnConnectionReturn();
    boolean isCreateConnectionInBorrowThread();
    boolean isReadOnlyInstanceAllowed();
    int getAbandonedConnectionTimeout();
    int getAvailableConnectionsCount() throws SQLException;
    int getBorrowedConnectionsCount() throws SQLException;
    int getConnectionHarvestMaxCount();
    int getConnectionHarvestTriggerCount();
    int getConnectionLabelingHighCost();
    int getConnectionRepurposeThreshold();
    int getConnectionValidationTimeout();
    int getConnectionWaitTimeout();
    int getHighCostConnectionReuseThreshold();
    int getInactiveConnectionTimeout();
    int getInitialPoolSize();
    int getMaxConnectionReuseCount();
    int getMaxConnectionsPerService();
    int getMaxConnectionsPerShard();
    int getMaxIdleTime();
    int getMaxPoolSize();
    int getMaxStatements();
    int getMinIdle();
    int getMinPoolSize();
    int getPortNumber();
    int getPropertyCycle();
    int getQueryTimeout();
    int getSecondsToTrustIdleConnection();
    int getTimeToLiveConnectionTimeout();
    int getTimeoutCheckInterval();
    long getConnectionWaitTimeoutWhileServiceDown();
    long getMaxConnectionReuseTime();
    void reconfigureDataSource(Properties properties) throws SQLException;
    /**
     * Registering, removing or unregistering a callback stores nothing here, so the callback
     * getter gives null, where UCP keeps and calls the callback.
     */
    void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException;
    void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk) throws SQLException;
    void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException;
    void removeConnectionAffinityCallback() throws SQLException;
    void removeConnectionLabelingCallback() throws SQLException;
    void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException;
    void setCommitOnConnectionReturn(boolean commitOnConnectionReturn) throws SQLException;
    void setConnectionFactoryClassName(String className) throws SQLException;
    void setConnectionFactoryProperties(Properties properties) throws SQLException;
    void setConnectionFactoryProperty(String name, String value) throws SQLException;
    void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException;
    void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException;
    void setConnectionLabelingHighCost(int highCost) throws SQLException;
    void setConnectionPoolName(String name) throws SQLException;
    void setConnectionProperties(Properties properties) throws SQLException;
    void setConnectionProperty(String name, String value) throws SQLException;
    void setConnectionRepurposeThreshold(int threshold) throws SQLException;
    void setConnectionValidationTimeout(int timeout) throws SQLException;
    void setConnectionWaitDuration(Duration durationTime) throws SQLException;
    void setConnectionWaitTimeout(int waitTimeout) throws SQLException;
    void setConnectionWaitTimeoutWhileServiceDown(long timeout) throws SQLException;
    void setCreateConnectionInBorrowThread(boolean createConnectionInBorrowThread) throws SQLException;
    void setDataSourceName(String dataSourceName) throws SQLException;
    void setDatabaseName(String databaseName) throws SQLException;
    void setDescription(String description) throws SQLException;
    void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException;
    void setHighCostConnectionReuseThreshold(int threshold) throws SQLException;
    void setHostnameResolver(HostnameResolver resolver);
    void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException;
    void setInitialPoolSize(int initialPoolSize) throws SQLException;
    void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException;
    void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException;
    void setMaxConnectionsPerShard(int maxConnectionsPerShard) throws SQLException;
    void setMaxIdleTime(int idleTime) throws SQLException;
    void setMaxPoolSize(int maxPoolSize) throws SQLException;
    void setMaxStatements(int maxStatements) throws SQLException;
    void setMinIdle(int minIdle) throws SQLException;
    void setMinPoolSize(int minPoolSize) throws SQLException;
    void setNetworkProtocol(String networkProtocol) throws SQLException;
    void setONSConfiguration(String configuration) throws SQLException;
    void setPassword(String password) throws SQLException;
    void setPoolProperties(Properties properties) throws SQLException;
    void setPoolProperty(PoolProperty property, Object value, int index) throws SQLException;
    void setPoolProperty(String name, String value) throws SQLException;
    void setPortNumber(int portNumber) throws SQLException;
    void setProperties(String properties) throws SQLException;
    void setPropertyCycle(int propertyCycle) throws SQLException;
    void setQueryTimeout(int queryTimeout) throws SQLException;
    void setReadOnlyInstanceAllowed(boolean allowed) throws SQLException;
    void setRoleName(String roleName) throws SQLException;
    void setSQLForValidateConnection(String SQLString) throws SQLException;
    void setSSLContext(SSLContext context);
    void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection) throws SQLException;
    void setServerName(String serverName) throws SQLException;
    void setShardingMode(boolean shardingMode) throws SQLException;
    void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException;
    void setTimeoutCheckInterval(int timeInterval) throws SQLException;
    void setTokenSupplier(Supplier<? extends AccessToken> tokenSupplier) throws SQLException;
    void setURL(String url) throws SQLException;
    void setUser(String user) throws SQLException;
    void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException;
    void unregisterConnectionInitializationCallback() throws SQLException;
}
