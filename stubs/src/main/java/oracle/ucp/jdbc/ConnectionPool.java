/*
 * Answers every PoolDataSource call by its method name alone, so overloads that take credentials
 * or labels get the same pooled connection. Unlike UCP, it opens no initial or minimum connections
 * and runs no validation or callbacks.
 */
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
        switch (name) {
        case "getConnection":
            return borrow();
        case "getBorrowedConnectionsCount":
            return borrowed();
        case "unwrap":
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
            throw new SQLException("Not a wrapper for " + args[0]);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy);
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "PoolDataSource[" + values.get("ConnectionPoolName") + ", " + values.get("URL") + "]";
        case "createShardingKeyBuilder":
        case "getParentLogger":
            throw new java.sql.SQLFeatureNotSupportedException(name);
        default:
            return property(name, args);
        }
    }

    /** Keeps and returns the pool's settings: setX stores a value, getX/isX read it. */
    private Object property(String name, Object[] args) {
        if (name.startsWith("set")) {
            String key = name.substring(3);
            if (args[0] == null) {
                values.remove(key);
            } else {
                values.put(key, args[0]);
            }
            return null;
        }
        return values.get(name.startsWith("is") ? name.substring(2) : name.substring(3));
    }

    private Connection borrow() throws SQLException {
        // With no wait timeout set, a borrow waits 3 seconds, as UCP does by default.
        long waitMillis = 1000L * (values.containsKey("ConnectionWaitTimeout")
                ? (Integer) values.get("ConnectionWaitTimeout") : 3);
        long deadline = System.currentTimeMillis() + waitMillis;
        Connection physical;
        synchronized (this) {
            // MaxPoolSize has no default here: unless it is set, a borrow that finds no idle
            // connection fails on this unboxing, while UCP defaults it to Integer.MAX_VALUE.
            while (idle.isEmpty() && borrowed >= (Integer) values.get("MaxPoolSize")) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SQLException("UCP-29: Failed to get a connection: all " + borrowed
                            + " connections of the pool are in use");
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
            if (physical == null) {
                physical = open();
            }
            return lend(physical);
        } catch (SQLException | RuntimeException e) {
            giveBack(null);
            throw e;
        }
    }

    private Connection open() throws SQLException {
        Properties info = new Properties();
        String user = (String) values.get("User");
        String password = (String) values.get("Password");
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        return DriverManager.getConnection((String) values.get("URL"), info);
    }

    private Connection lend(Connection physical) throws SQLException {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = physical.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> each : type.getInterfaces()) {
                interfaces.add(each);
            }
        }
        interfaces.add(Connection.class);
        return (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new Lent(physical));
    }

    private synchronized void giveBack(Connection physical) {
        borrowed--;
        if (physical != null) {
            idle.push(physical);
        }
        notifyAll();
    }

    private synchronized int borrowed() {
        return borrowed;
    }

    /**
     * A lent connection: forwards to its physical connection until it is closed, which gives the
     * physical connection back in the schema it was lent in.
     */
    private final class Lent implements InvocationHandler {
        private Connection physical;
        private final String schema;

        Lent(Connection physical) throws SQLException {
            this.physical = physical;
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
                return "Lent[" + physical + "]";
            default:
                if (physical == null) {
                    throw new SQLException("Closed Connection", "08003", 17008);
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
            try {
                if (!returned.isClosed() && !returned.getAutoCommit()) {
                    returned.rollback();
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
