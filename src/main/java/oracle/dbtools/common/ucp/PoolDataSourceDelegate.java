/*
 * Wraps a UCP PoolDataSource and forwards each interface method to it, holding no state other than
 * the reference to the wrapped source. The getConnection overloads all funnel into the
 * three-argument form, which borrows the connection inside an OpenTelemetry span named
 * get-connection, so each borrow made through this object is timed and any failure is recorded on
 * the span. Configuration getters and setters, callback registration, statistics, unwrap, equals,
 * hashCode and toString go straight to the wrapped source, so a change made through the wrapper or
 * directly on the delegate is visible through both. Subclasses reach the wrapped source through
 * delegate().
 */
package oracle.dbtools.common.ucp;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.Duration;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.jdbc.AccessToken;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.config.PoolProperties;
import oracle.ucp.config.PoolProperty;
import oracle.ucp.jdbc.ConnectionInitializationCallback;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.UCPConnectionBuilder;

/**
 * {@link PoolDataSource} decorator that delegates every call to a
 * wrapped {@link PoolDataSource}.
 *
 * <p>A {@code get-connection} span is emitted around each connection
 * borrowed through {@link #getConnection(String, String, Properties)}.
 */
public class PoolDataSourceDelegate implements PoolDataSource {

  /**
   * The wrapped pool and the only state of this class; final, so the constructor's instance stays
   * the target. Most methods read it through delegate(), a few read the field itself.
   */
  private final PoolDataSource delegate;

  /**
   * Protected, so instances come from subclasses or this package. The argument is stored without a
   * null check; with null, the first forwarded call throws NullPointerException.
   */
  protected PoolDataSourceDelegate(PoolDataSource delegate) {
    this.delegate = delegate;
  }

  @Override
  public UCPConnectionBuilder createConnectionBuilder() {
    // The builder comes from the wrapped pool, so connections it builds are borrowed from the
    // delegate directly and do not pass through the traced getConnection below.
    return delegate().createConnectionBuilder();
  }

  @Override
  public OracleShardingKeyBuilder createShardingKeyBuilder() {
    // Sharding keys are built by the wrapped pool; the wrapper adds nothing to them.
    return delegate().createShardingKeyBuilder();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality is decided entirely by the wrapped source's equals, with obj passed on unchanged.
    return delegate().equals(obj);
  }

  @Override
  public int getAbandonedConnectionTimeout() {
    return delegate().getAbandonedConnectionTimeout();
  }

  /**
   * Counts are read live from the wrapped pool on each call; this class caches nothing.
   */
  @Override
  public int getAvailableConnectionsCount() throws SQLException {
    return delegate().getAvailableConnectionsCount();
  }

  @Override
  public int getBorrowedConnectionsCount() throws SQLException {
    return delegate().getBorrowedConnectionsCount();
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Passes null user, password and labels so the no-argument borrow also goes through the traced
    // three-argument method and gets a span.
    return getConnection(null, null, null);
  }

  public Connection getConnection(Properties labels) throws SQLException {
    // Label-only borrow; it calls the traced method of this class rather than the delegate, so it
    // is traced like the other overloads.
    return getConnection(null, null, labels);
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    // Forwards with null labels into the traced method, keeping every borrow path on one
    // span-producing code path.
    return getConnection(username, password, null);
  }

  @Override
  public Connection getConnection(String username, String password, Properties labels)
      throws SQLException {
    // The span starts before the borrow, so its duration covers any wait inside the pool for a
    // free connection as well as connection creation.
    final Span span = OrdsTracer.tracer().spanBuilder("get-connection").startSpan();
    // Making the span current during the call lets spans started beneath the delegate become
    // children of get-connection. Try-with-resources closes the scope before the catch and finally
    // blocks run, so the previous context is restored before the error is recorded and the span
    // ended.
    try (final Scope scope = span.makeCurrent()) {
      return delegate().getConnection(username, password, labels);
    } catch (Throwable t) {
      OrdsTracer.recordSpanError(span, t);
      throw t;
    } finally {
      // Ending in finally closes the span on success and on failure alike, so each started span is
      // ended once.
      span.end();
    }
  }

  @Override
  public String getConnectionFactoryClassName() {
    return delegate().getConnectionFactoryClassName();
  }

  @Override
  public Properties getConnectionFactoryProperties() {
    return delegate().getConnectionFactoryProperties();
  }

  @Override
  public String getConnectionFactoryProperty(String propertyName) {
    return delegate().getConnectionFactoryProperty(propertyName);
  }

  @Override
  public int getConnectionHarvestMaxCount() {
    return delegate().getConnectionHarvestMaxCount();
  }

  @Override
  public int getConnectionHarvestTriggerCount() {
    return delegate().getConnectionHarvestTriggerCount();
  }

  @Override
  public ConnectionInitializationCallback getConnectionInitializationCallback() {
    return delegate().getConnectionInitializationCallback();
  }

  @Override
  public int getConnectionLabelingHighCost() {
    return delegate().getConnectionLabelingHighCost();
  }

  @Override
  public String getConnectionPoolName() {
    return delegate().getConnectionPoolName();
  }

  @Override
  public Properties getConnectionProperties() {
    return delegate().getConnectionProperties();
  }

  @Override
  public String getConnectionProperty(String propertyName) {
    return delegate().getConnectionProperty(propertyName);
  }

  @Override
  public int getConnectionRepurposeThreshold() {
    return delegate().getConnectionRepurposeThreshold();
  }

  @Override
  public int getConnectionValidationTimeout() {
    return delegate().getConnectionValidationTimeout();
  }

  @Override
  public int getConnectionWaitTimeout() {
    return delegate().getConnectionWaitTimeout();
  }

  @Override
  public Duration getConnectionWaitDuration() {
    return delegate.getConnectionWaitDuration();
  }

  @Override
  public String getDatabaseName() {
    return delegate().getDatabaseName();
  }

  @Override
  public String getDataSourceName() {
    return delegate().getDataSourceName();
  }

  @Override
  public String getDescription() {
    return delegate().getDescription();
  }

  @Override
  public boolean getFastConnectionFailoverEnabled() {
    return delegate().getFastConnectionFailoverEnabled();
  }

  @Override
  public int getHighCostConnectionReuseThreshold() {
    return delegate().getHighCostConnectionReuseThreshold();
  }

  @Override
  public int getInactiveConnectionTimeout() {
    return delegate().getInactiveConnectionTimeout();
  }

  @Override
  public int getInitialPoolSize() {
    return delegate().getInitialPoolSize();
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return delegate().getLoginTimeout();
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return delegate().getLogWriter();
  }

  @Override
  public int getMaxConnectionReuseCount() {
    return delegate().getMaxConnectionReuseCount();
  }

  @Override
  public long getMaxConnectionReuseTime() {
    return delegate().getMaxConnectionReuseTime();
  }

  @Override
  public int getMaxConnectionsPerService() {
    return delegate().getMaxConnectionsPerService();
  }

  @Override
  public int getMaxConnectionsPerShard() {
    return delegate().getMaxConnectionsPerShard();
  }

  @Override
  public int getMaxIdleTime() {
    return delegate().getMaxIdleTime();
  }

  @Override
  public int getMaxPoolSize() {
    return delegate().getMaxPoolSize();
  }

  @Override
  public int getMaxStatements() {
    return delegate().getMaxStatements();
  }

  @Override
  public int getMinIdle() {
    return delegate().getMinIdle();
  }

  @Override
  public int getMinPoolSize() {
    return delegate().getMinPoolSize();
  }

  @Override
  public String getNetworkProtocol() {
    return delegate().getNetworkProtocol();
  }

  @Override
  public String getONSConfiguration() throws SQLException {
    return delegate().getONSConfiguration();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // An SQLFeatureNotSupportedException from the wrapped source propagates unchanged.
    return delegate().getParentLogger();
  }

  @Override
  public String getPassword() {
    // Returns whatever the wrapped source reports for its configured password; the wrapper neither
    // stores nor masks it.
    return delegate().getPassword();
  }

  @Override
  public Properties getPdbRoles() {
    return delegate().getPdbRoles();
  }

  @Override
  public int getPortNumber() {
    return delegate().getPortNumber();
  }

  @Override
  public int getPropertyCycle() {
    return delegate().getPropertyCycle();
  }

  @Override
  public int getQueryTimeout() {
    return delegate().getQueryTimeout();
  }

  @Override
  public String getRoleName() {
    return delegate().getRoleName();
  }

  @Override
  public int getSecondsToTrustIdleConnection() {
    return delegate().getSecondsToTrustIdleConnection();
  }

  @Override
  public String getServerName() {
    return delegate().getServerName();
  }

  @Override
  public String getServiceName() {
    return delegate().getServiceName();
  }

  /**
   * Reads the field directly, so an override of delegate() does not change the target of this
   * call.
   */
  @Override
  public boolean getShardingMode() {
    return delegate.getShardingMode();
  }

  @Override
  public String getSQLForValidateConnection() {
    return delegate().getSQLForValidateConnection();
  }

  @Override
  public JDBCConnectionPoolStatistics getStatistics() {
    // Statistics describe the wrapped pool as a whole; borrows made through this wrapper are
    // counted there like any other.
    return delegate().getStatistics();
  }

  @Override
  public int getTimeoutCheckInterval() {
    return delegate().getTimeoutCheckInterval();
  }

  @Override
  public int getTimeToLiveConnectionTimeout() {
    return delegate().getTimeToLiveConnectionTimeout();
  }

  @Override
  public String getURL() {
    return delegate().getURL();
  }

  @Override
  public String getUser() {
    return delegate().getUser();
  }

  @Override
  public boolean getValidateConnectionOnBorrow() {
    return delegate().getValidateConnectionOnBorrow();
  }

  @Override
  public int hashCode() {
    // The hash is the delegate's, which keeps it in line with equals above, also decided by the
    // delegate.
    return delegate().hashCode();
  }

  @Override
  public boolean isCreateConnectionInBorrowThread() {
    return delegate().isCreateConnectionInBorrowThread();
  }

  @Override
  public boolean isReadOnlyInstanceAllowed() {
    return delegate().isReadOnlyInstanceAllowed();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Answered by the wrapped source, so asking about this decorator class is decided by the
    // delegate, not by this object.
    return delegate().isWrapperFor(iface);
  }

  @Override
  public void reconfigureDataSource(Properties properties) throws SQLException {
    // Reconfiguration applies to the wrapped pool in place; since the wrapper copies no settings,
    // later getters here see the new values.
    delegate().reconfigureDataSource(properties);
  }

  @Override
  public void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk)
      throws SQLException {
    // Callbacks are registered on the wrapped pool and run there for every borrow, whether made
    // through this wrapper or directly on the delegate.
    delegate().registerConnectionAffinityCallback(cbk);
  }

  @Override
  public void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk)
      throws SQLException {
    delegate().registerConnectionInitializationCallback(cbk);
  }

  @Override
  public void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException {
    delegate().registerConnectionLabelingCallback(cbk);
  }

  @Override
  public void removeConnectionAffinityCallback() throws SQLException {
    delegate().removeConnectionAffinityCallback();
  }

  @Override
  public void removeConnectionLabelingCallback() throws SQLException {
    delegate().removeConnectionLabelingCallback();
  }

  @Override
  public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException {
    // Setters like this one pass values through unchecked; any range check and any SQLException
    // come from the wrapped pool.
    delegate().setAbandonedConnectionTimeout(abandonedConnectionTimeout);
  }

  @Override
  public void setConnectionFactoryClassName(String className) throws SQLException {
    delegate().setConnectionFactoryClassName(className);
  }

  @Override
  public void setConnectionFactoryProperties(Properties properties) throws SQLException {
    delegate().setConnectionFactoryProperties(properties);
  }

  @Override
  public void setConnectionFactoryProperty(String name, String value) throws SQLException {
    delegate().setConnectionFactoryProperty(name, value);
  }

  @Override
  public void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException {
    delegate().setConnectionHarvestMaxCount(connectionHarvestMaxCount);
  }

  @Override
  public void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount)
      throws SQLException {
    delegate().setConnectionHarvestTriggerCount(connectionHarvestTriggerCount);
  }

  @Override
  public void setConnectionLabelingHighCost(int highCost) throws SQLException {
    delegate().setConnectionLabelingHighCost(highCost);
  }

  @Override
  public void setConnectionPoolName(String name) throws SQLException {
    delegate().setConnectionPoolName(name);
  }

  @Override
  public void setConnectionProperties(Properties properties) throws SQLException {
    delegate().setConnectionProperties(properties);
  }

  @Override
  public void setConnectionProperty(String name, String value) throws SQLException {
    delegate().setConnectionProperty(name, value);
  }

  @Override
  public void setConnectionRepurposeThreshold(int threshold) throws SQLException {
    delegate().setConnectionRepurposeThreshold(threshold);
  }

  @Override
  public void setConnectionValidationTimeout(int timeout) throws SQLException {
    delegate().setConnectionValidationTimeout(timeout);
  }

  @Override
  public void setConnectionWaitTimeout(int waitTimeout) throws SQLException {
    delegate().setConnectionWaitTimeout(waitTimeout);
  }

  @Override
  public void setConnectionWaitDuration(Duration durationTime) throws SQLException {
    // Uses the field directly rather than delegate(), like the duration getter it pairs with.
    delegate.setConnectionWaitDuration(durationTime);
  }

  @Override
  public void setCreateConnectionInBorrowThread(boolean createConnectionInBorrowThread)
      throws SQLException {
    delegate.setCreateConnectionInBorrowThread(createConnectionInBorrowThread);
  }

  @Override
  public void setDatabaseName(String databaseName) throws SQLException {
    delegate().setDatabaseName(databaseName);
  }

  @Override
  public void setDataSourceName(String dataSourceName) throws SQLException {
    delegate().setDataSourceName(dataSourceName);
  }

  @Override
  public void setDescription(String description) throws SQLException {
    delegate().setDescription(description);
  }

  @Override
  public void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException {
    delegate().setFastConnectionFailoverEnabled(failoverEnabled);
  }

  @Override
  public void setHighCostConnectionReuseThreshold(int threshold) throws SQLException {
    delegate().setHighCostConnectionReuseThreshold(threshold);
  }

  @Override
  public void setHostnameResolver(HostnameResolver resolver) {
    // Declares no SQLException, matching the interface; the resolver is handed to the wrapped pool
    // as given.
    delegate().setHostnameResolver(resolver);
  }

  @Override
  public void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException {
    delegate().setInactiveConnectionTimeout(inactivityTimeout);
  }

  @Override
  public void setInitialPoolSize(int initialPoolSize) throws SQLException {
    delegate().setInitialPoolSize(initialPoolSize);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    delegate().setLoginTimeout(seconds);
  }

  @Override
  public void setLogWriter(PrintWriter logWriter) throws SQLException {
    delegate().setLogWriter(logWriter);
  }

  @Override
  public void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException {
    delegate().setMaxConnectionReuseCount(maxConnectionReuseCount);
  }

  @Override
  public void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException {
    delegate().setMaxConnectionReuseTime(maxConnectionReuseTime);
  }

  @Override
  public void setMaxConnectionsPerShard(int maxConnectionsPerShard) throws SQLException {
    delegate().setMaxConnectionsPerShard(maxConnectionsPerShard);
  }

  @Override
  public void setMaxIdleTime(int idleTime) throws SQLException {
    delegate().setMaxIdleTime(idleTime);
  }

  @Override
  public void setMaxPoolSize(int maxPoolSize) throws SQLException {
    delegate().setMaxPoolSize(maxPoolSize);
  }

  @Override
  public void setMaxStatements(int maxStatements) throws SQLException {
    delegate().setMaxStatements(maxStatements);
  }

  @Override
  public void setMinIdle(int minIdle) throws SQLException {
    delegate().setMinIdle(minIdle);
  }

  @Override
  public void setMinPoolSize(int minPoolSize) throws SQLException {
    delegate().setMinPoolSize(minPoolSize);
  }

  @Override
  public void setNetworkProtocol(String networkProtocol) throws SQLException {
    delegate().setNetworkProtocol(networkProtocol);
  }

  @Override
  public void setONSConfiguration(String configuration) throws SQLException {
    delegate().setONSConfiguration(configuration);
  }

  @Override
  public void setPassword(String password) throws SQLException {
    // The password is kept by the wrapped source only; the wrapper holds no credential copy.
    delegate().setPassword(password);
  }

  @Override
  public void setPortNumber(int portNumber) throws SQLException {
    delegate().setPortNumber(portNumber);
  }

  @Override
  public void setPropertyCycle(int propertyCycle) throws SQLException {
    delegate().setPropertyCycle(propertyCycle);
  }

  @Override
  public void setQueryTimeout(int queryTimeout) throws SQLException {
    delegate().setQueryTimeout(queryTimeout);
  }

  @Override
  public void setReadOnlyInstanceAllowed(boolean allowed) throws SQLException {
    delegate().setReadOnlyInstanceAllowed(allowed);
  }

  @Override
  public void setRoleName(String roleName) throws SQLException {
    delegate().setRoleName(roleName);
  }

  @Override
  public void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection)
      throws SQLException {
    delegate().setSecondsToTrustIdleConnection(secondsToTrustIdleConnection);
  }

  @Override
  public void setServerName(String serverName) throws SQLException {
    delegate().setServerName(serverName);
  }

  @Override
  public void setShardingMode(boolean shardingMode) throws SQLException {
    delegate().setShardingMode(shardingMode);
  }

  @Override
  public void setSQLForValidateConnection(String SQLString) throws SQLException {
    delegate().setSQLForValidateConnection(SQLString);
  }

  @Override
  public void setSSLContext(SSLContext context) {
    // The SSL context is handed to the wrapped pool unchanged and is used by it, not by this
    // class.
    delegate().setSSLContext(context);
  }

  @Override
  public void setTimeoutCheckInterval(int timeInterval) throws SQLException {
    delegate().setTimeoutCheckInterval(timeInterval);
  }

  @Override
  public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException {
    delegate().setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
  }

  @Override
  public void setTokenSupplier(Supplier<? extends AccessToken> tokenSupplier) throws SQLException {
    // The supplier is held and invoked by the wrapped source; the wrapper neither calls nor caches
    // tokens.
    delegate().setTokenSupplier(tokenSupplier);
  }

  @Override
  public void setURL(String url) throws SQLException {
    delegate().setURL(url);
  }

  @Override
  public void setUser(String user) throws SQLException {
    delegate().setUser(user);
  }

  @Override
  public void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow)
      throws SQLException {
    delegate().setValidateConnectionOnBorrow(validateConnectionOnBorrow);
  }

  @Override
  public String toString() {
    // The string form is the delegate's, so logs show the wrapped pool rather than this decorator.
    return delegate().toString();
  }

  @Override
  public void unregisterConnectionInitializationCallback() throws SQLException {
    delegate().unregisterConnectionInitializationCallback();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrapping is resolved by the wrapped source, not by this object.
    return delegate().unwrap(iface);
  }

  /**
   * Accessor most methods use to reach the wrapped pool; a subclass may override it to supply
   * another target. Methods that read the field instead, such as getConnectionWaitDuration,
   * getShardingMode, setCreateConnectionInBorrowThread and the commit-on-return,
   * wait-while-service-down and pool-property methods, keep using the constructor's instance.
   */
  protected PoolDataSource delegate() {
    return delegate;
  }

  @Override
  public boolean isCommitOnConnectionReturn() {
    // Whether the pool commits on return is a setting of the wrapped pool; returning a connection
    // goes through the delegate, not through this class.
    return delegate.isCommitOnConnectionReturn();
  }

  @Override
  public void setCommitOnConnectionReturn(boolean commitOnConnectionReturn) throws SQLException {
    delegate.setCommitOnConnectionReturn(commitOnConnectionReturn);
  }

  @Override
  public long getConnectionWaitTimeoutWhileServiceDown() {
    return delegate.getConnectionWaitTimeoutWhileServiceDown();
  }

  @Override
  public void setConnectionWaitTimeoutWhileServiceDown(long timeout) throws SQLException {
    delegate.setConnectionWaitTimeoutWhileServiceDown(timeout);
  }

  @Override
  public void setPoolProperty(String name, String value) throws SQLException {
    // The name and value go to the wrapped pool as strings; any SQLException it raises reaches the
    // caller unchanged.
    delegate.setPoolProperty(name, value);
  }

  @Override
  public void setPoolProperty(PoolProperty property, Object value, int index) throws SQLException {
    // The index is passed through unchanged for the wrapped pool to interpret.
    delegate.setPoolProperty(property, value, index);
  }

  @Override
  public void setPoolProperties(Properties properties) throws SQLException {
    delegate.setPoolProperties(properties);
  }

  @Override
  public void setProperties(String properties) throws SQLException {
    // The whole string is handed to the wrapped source; any parsing happens there.
    delegate.setProperties(properties);
  }

  @Override
  public String getPoolProperty(String name) throws SQLException {
    return delegate.getPoolProperty(name);
  }

  @Override
  public PoolProperties getPoolProperties() {
    // Returns the object the delegate gives back; the wrapper adds no copy of its own.
    return delegate.getPoolProperties();
  }
}
