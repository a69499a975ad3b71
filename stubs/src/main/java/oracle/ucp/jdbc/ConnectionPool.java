package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.config.PoolProperties;

/**
 * Stand-in for the Universal Connection Pool: the behaviour behind a {@link PoolDataSource} made
 * by {@link PoolDataSourceFactory}. Setters store their value and getters return it; a borrow
 * lends an idle physical connection, or opens one through {@link DriverManager} while fewer than
 * {@code maxPoolSize} are lent, or waits up to {@code connectionWaitTimeout} seconds. Closing a
 * lent connection gives its physical connection back to the pool.
 */
final class ConnectionPool implements InvocationHandler {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Deque<Connection> idle = new ArrayDeque<>();
    private int borrowed;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        switch (name) {
        case "getConnection":
            return count < 2 ? borrow(null, null) : borrow((String) args[0], (String) args[1]);
        case "createConnectionBuilder":
            return new UCPConnectionBuilder((PoolDataSource) proxy);
        case "getAvailableConnectionsCount":
            return available();
        case "getBorrowedConnectionsCount":
            return borrowed();
        case "getStatistics":
            return statistics();
        case "getPoolProperties":
            PoolProperties properties = new PoolProperties();
            values.forEach((key, value) -> properties.put(key, String.valueOf(value)));
            return properties;
        case "unwrap":
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
            throw new SQLException("Not a wrapper for " + args[0]); //$NON-NLS-1$
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy);
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "PoolDataSource[" + values.get("ConnectionPoolName") + ", " + values.get("URL") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        case "createShardingKeyBuilder":
        case "getParentLogger":
            throw new java.sql.SQLFeatureNotSupportedException(name);
        default:
            return property(name, args, method.getReturnType());
        }
    }

    /** Keeps and returns the pool's settings: setX/registerX store a value, getX/isX read it. */
    private Object property(String name, Object[] args, Class<?> type) {
        if (name.startsWith("set") || name.startsWith("register")) { //$NON-NLS-1$ //$NON-NLS-2$
            String key = name.startsWith("set") ? name.substring(3) : name.substring(8); //$NON-NLS-1$
            if (args.length == 2) {
                // setXProperty(name, value) goes into the XProperties of the pool.
                ((Properties) values.computeIfAbsent(plural(key), k -> new Properties()))
                        .setProperty((String) args[0], (String) args[1]);
            } else if (args.length == 3) {
                values.put(args[0] + "[" + args[2] + "]", args[1]); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (args[0] == null) {
                values.remove(key);
            } else {
                values.put(key, args[0]);
            }
            return null;
        }
        if (name.startsWith("remove") || name.startsWith("unregister")) { //$NON-NLS-1$ //$NON-NLS-2$
            values.remove(name.substring(name.startsWith("remove") ? 6 : 10)); //$NON-NLS-1$
            return null;
        }
        String key = name.startsWith("is") ? name.substring(2) : name.substring(3); //$NON-NLS-1$
        if (args != null && args.length == 1) {
            Object props = values.get(plural(key));
            return props instanceof Properties ? ((Properties) props).getProperty((String) args[0]) : null;
        }
        Object value = values.get(key);
        if (value != null || !type.isPrimitive()) {
            return value;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == long.class) {
            return 0L;
        }
        return "MaxPoolSize".equals(key) ? Integer.MAX_VALUE : 0; //$NON-NLS-1$
    }

    private static String plural(String key) {
        return key.substring(0, key.length() - 1) + "ies"; //$NON-NLS-1$
    }

    private Connection borrow(String user, String password) throws SQLException {
        if (user != null && !user.equals(values.get("User"))) { //$NON-NLS-1$
            // Other credentials get their own physical connection, closed when it is given back.
            return lend(open(user, password), false);
        }
        long waitMillis = 1000L * (values.containsKey("ConnectionWaitTimeout") //$NON-NLS-1$
                ? (Integer) values.get("ConnectionWaitTimeout") : 3); //$NON-NLS-1$
        long deadline = System.currentTimeMillis() + waitMillis;
        Connection physical;
        synchronized (this) {
            while (idle.isEmpty() && borrowed >= (Integer) property("getMaxPoolSize", null, int.class)) { //$NON-NLS-1$
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SQLException("UCP-29: Failed to get a connection: all " + borrowed //$NON-NLS-1$
                            + " connections of the pool are in use"); //$NON-NLS-1$
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException(e);
                }
            }
            physical = idle.poll();
            borrowed++;
        }
        try {
            if (physical != null && Boolean.TRUE.equals(values.get("ValidateConnectionOnBorrow")) //$NON-NLS-1$
                    && !physical.isValid(5)) {
                physical.close();
                physical = null;
            }
            if (physical == null) {
                physical = open((String) values.get("User"), (String) values.get("Password")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return lend(physical, true);
        } catch (SQLException | RuntimeException e) {
            giveBack(null);
            throw e;
        }
    }

    private Connection open(String user, String password) throws SQLException {
        Properties info = new Properties();
        Object connectionProperties = values.get("ConnectionProperties"); //$NON-NLS-1$
        if (connectionProperties instanceof Properties) {
            info.putAll((Properties) connectionProperties);
        }
        if (user != null) {
            info.setProperty("user", user); //$NON-NLS-1$
        }
        if (password != null) {
            info.setProperty("password", password); //$NON-NLS-1$
        }
        Connection physical = DriverManager.getConnection((String) values.get("URL"), info); //$NON-NLS-1$
        Object callback = values.get("ConnectionInitializationCallback"); //$NON-NLS-1$
        if (callback instanceof ConnectionInitializationCallback) {
            ((ConnectionInitializationCallback) callback).initialize(physical);
        }
        return physical;
    }

    private Connection lend(Connection physical, boolean pooled) throws SQLException {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = physical.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> each : type.getInterfaces()) {
                interfaces.add(each);
            }
        }
        interfaces.add(Connection.class);
        return (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new Lent(physical, pooled));
    }

    private synchronized void giveBack(Connection physical) {
        borrowed--;
        if (physical != null) {
            idle.push(physical);
        }
        notifyAll();
    }

    private synchronized int available() {
        return idle.size();
    }

    private synchronized int borrowed() {
        return borrowed;
    }

    private JDBCConnectionPoolStatistics statistics() {
        int available = available();
        int lent = borrowed();
        return new JDBCConnectionPoolStatistics() {
            @Override
            public int getAvailableConnectionsCount() {
                return available;
            }

            @Override
            public int getBorrowedConnectionsCount() {
                return lent;
            }
        };
    }

    /**
     * A lent connection: forwards to its physical connection until it is closed, which gives the
     * physical connection back in the schema it was lent in.
     */
    private final class Lent implements InvocationHandler {
        private Connection physical;
        private final boolean pooled;
        private final String schema;

        Lent(Connection physical, boolean pooled) throws SQLException {
            this.physical = physical;
            this.pooled = pooled;
            this.schema = physical.getSchema();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "close":
                close();
                return null;
            case "isClosed":
                return physical == null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Lent[" + physical + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                if (physical == null) {
                    throw new SQLException("Closed Connection", "08003", 17008); //$NON-NLS-1$ //$NON-NLS-2$
                }
                try {
                    return method.invoke(physical, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }

        private synchronized void close() throws SQLException {
            Connection returned = physical;
            if (returned == null) {
                return;
            }
            physical = null;
            if (!pooled) {
                returned.close();
                return;
            }
            try {
                if (!returned.isClosed() && !returned.getAutoCommit()) {
                    if (Boolean.TRUE.equals(values.get("CommitOnConnectionReturn"))) { //$NON-NLS-1$
                        returned.commit();
                    } else {
                        returned.rollback();
                    }
                    returned.setAutoCommit(true);
                }
                if (!returned.isClosed()) {
                    returned.setSchema(schema);
                }
            } finally {
                giveBack(returned.isClosed() ? null : returned);
            }
        }
    }
}
