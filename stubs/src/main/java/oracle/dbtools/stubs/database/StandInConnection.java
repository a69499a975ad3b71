package oracle.dbtools.stubs.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleConnection;

import org.h2.api.ErrorCode;

/**
 * The JDBC layer of the Oracle database stand-in ({@link StandInDriver}): wraps an H2 connection
 * and its statements so that {@code :name} binds become positional ones, PL/SQL blocks and
 * {@code {call ...}} escapes run through the registered {@link DatabasePart}s, NUMBER values read
 * plainly, and H2 errors carry the Oracle error codes callers test.
 */
final class StandInConnection implements InvocationHandler {
    private final Connection h2;
    private final List<DatabasePart> parts;
    private Connection proxy;

    private StandInConnection(Connection h2, List<DatabasePart> parts) {
        this.h2 = h2;
        this.parts = parts;
    }

    static OracleConnection wrap(Connection h2, List<DatabasePart> parts) {
        StandInConnection handler = new StandInConnection(h2, parts);
        OracleConnection proxy = (OracleConnection) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class }, handler);
        handler.proxy = proxy;
        return proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "prepareStatement":
        case "prepareCall":
            if (isBlock((String) args[0])) {
                return plsql((String) args[0]);
            }
            args[0] = translate((String) args[0]);
            return statement(forward(h2, method, args));
        case "createStatement":
            return statement(forward(h2, method, args));
        case "nativeSQL":
            return translate((String) args[0]);
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(self) ? self : forward(h2, method, args);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(self) || (Boolean) forward(h2, method, args);
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "StandInConnection[" + h2 + "]";
        default:
            // Methods that only OracleConnection declares are invoked on the H2 connection, which
            // does not implement them, so they fail with IllegalArgumentException where Oracle's
            // driver runs them.
            return forward(h2, method, args);
        }
    }

    /** Wraps an H2 statement so SQL given to its execute methods is treated as the connection's. */
    private Statement statement(Object statement) {
        Statement h2Statement = (Statement) statement;
        Class<?> type = h2Statement instanceof CallableStatement ? CallableStatement.class
                : h2Statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return (Statement) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> {
                    String name = method.getName();
                    if ("getConnection".equals(name)) {
                        return proxy;
                    }
                    if (args != null && args.length > 0 && args[0] instanceof String
                            && (name.startsWith("execute") || "addBatch".equals(name))) {
                        String sql = (String) args[0];
                        if (isBlock(sql)) {
                            return run(sql, new HashMap<>(), new HashMap<>(), method.getReturnType());
                        }
                        args[0] = translate(sql);
                    }
                    Object result = forward(h2Statement, method, args);
                    return result instanceof ResultSet ? rows((ResultSet) result) : result;
                });
    }

    /**
     * Wraps an H2 result set so that NUMBER values, which H2 holds as DECFLOAT without trailing
     * zeros (1000 as 1E+3), come as plain numbers, as from an Oracle database.
     */
    private static ResultSet rows(ResultSet h2Rows) {
        return (ResultSet) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (self, method, args) -> {
                    Object value = forward(h2Rows, method, args);
                    if ("getString".equals(method.getName()) && value != null) {
                        Object number = forward(h2Rows, ResultSet.class.getMethod("getObject", method.getParameterTypes()), args);
                        return number instanceof BigDecimal ? ((BigDecimal) number).toPlainString() : value;
                    }
                    return value instanceof BigDecimal && ((BigDecimal) value).scale() < 0 ? ((BigDecimal) value).setScale(0) : value;
                });
    }

    /** A statement of a PL/SQL block: keeps its binds and OUT values, and runs it on execute. */
    private CallableStatement plsql(String block) {
        Map<Integer, Object> in = new HashMap<>();
        Map<Integer, Object> out = new HashMap<>();
        boolean[] state = new boolean[2]; // closed, last value read was null
        return (CallableStatement) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
                new Class<?>[] { CallableStatement.class }, (self, method, args) -> {
                    String name = method.getName();
                    Class<?> type = method.getReturnType();
                    if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer) {
                        // A position never set reads as null when the block runs, where Oracle's
                        // driver fails with a missing IN or OUT parameter error; setters by
                        // parameter name fall through to the default branch and throw.
                        in.put((Integer) args[0], "setNull".equals(name) ? null : args[1]);
                        return null;
                    }
                    if (name.startsWith("get") && args != null && args[0] instanceof Integer) {
                        Object value = out.get((Integer) args[0]);
                        state[1] = value == null;
                        return outValue(value, args.length == 2 && args[1] instanceof Class ? (Class<?>) args[1] : type);
                    }
                    switch (name) {
                    case "registerOutParameter":
                    case "clearParameters":
                    case "setQueryTimeout":
                    case "setFetchSize":
                    case "setEscapeProcessing":
                        return null;
                    case "execute":
                    case "executeQuery":
                    case "executeUpdate":
                    case "executeLargeUpdate":
                        return run(block, in, out, type);
                    case "wasNull":
                        return state[1];
                    case "close":
                        state[0] = true;
                        return null;
                    case "isClosed":
                        return state[0];
                    case "getConnection":
                        return proxy;
                    case "getUpdateCount":
                        return -1;
                    case "getResultSet":
                    case "getWarnings":
                        return null;
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    case "toString":
                        return block;
                    default:
                        throw new SQLFeatureNotSupportedException(name + " on a PL/SQL block");
                    }
                });
    }

    /** Runs a block through the part that knows it; the result fits the execute method called. */
    private Object run(String block, Map<Integer, Object> in, Map<Integer, Object> out, Class<?> resultType)
            throws SQLException {
        DatabasePart.PlsqlBlock runner = null;
        for (DatabasePart part : parts) {
            runner = part.block(block);
            if (runner != null) {
                break;
            }
        }
        if (runner == null) {
            // Any block that no part claims fails, even valid PL/SQL such as BEGIN NULL; END; that
            // Oracle runs, and the message lacks the line, column and identifier that Oracle's
            // PLS-00201 gives.
            throw PlsqlCall.error(6550, "PLS-00201: identifier must be declared: " + block.trim());
        }
        try {
            runner.run(new PlsqlCall(h2, block, in, out));
        } catch (SQLException e) {
            throw oracleError(e);
        }
        if (resultType == boolean.class) {
            return false;
        }
        if (resultType == int.class) {
            return 0;
        }
        if (resultType == long.class) {
            return 0L;
        }
        // executeQuery on a block: the block ran and has no rows.
        Statement empty = h2.createStatement();
        empty.closeOnCompletion();
        return empty.executeQuery("SELECT 1 FROM DUAL WHERE 1 = 0");
    }

    private static Object outValue(Object value, Class<?> type) throws SQLException {
        if (value == null) {
            return type.isPrimitive() ? (type == boolean.class ? (Object) false : (Object) 0) : null;
        }
        if (type == String.class) {
            return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value.toString();
        }
        if (type == Clob.class) {
            return value instanceof Clob ? value : new SerialClob(value.toString().toCharArray());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class) {
            return Boolean.valueOf(value.toString()) || "1".equals(value.toString());
        }
        return value;
    }

    private static boolean isBlock(String sql) {
        String start = sql.stripLeading().toUpperCase();
        return start.startsWith("BEGIN") || start.startsWith("DECLARE") || start.startsWith("{");
    }

    /** Lets the parts rewrite the SQL, then turns {@code :name} binds into {@code ?}. */
    private String translate(String sql) {
        for (DatabasePart part : parts) {
            sql = part.rewrite(sql);
        }
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1) < 0 ? sql.length() : sql.indexOf(c, i + 1) + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i) < 0 ? sql.length() : sql.indexOf('\n', i);
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i) < 0 ? sql.length() : sql.indexOf("*/", i) + 2;
            } else if (c == ':' && i + 1 < sql.length() && Character.isLetterOrDigit(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                out.append('?');
                i = end;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return out.toString();
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? oracleError((SQLException) e.getCause()) : e.getCause();
        }
    }

    private static final Map<Integer, Integer> ORACLE_CODES = Map.of(
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, 942,
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2, 942,
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1, 942,
            ErrorCode.SCHEMA_NOT_FOUND_1, 942,
            ErrorCode.COLUMN_NOT_FOUND_1, 904,
            ErrorCode.DUPLICATE_KEY_1, 1,
            ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1, 955,
            ErrorCode.USER_ALREADY_EXISTS_1, 1920,
            ErrorCode.USER_NOT_FOUND_1, 1918,
            ErrorCode.WRONG_USER_OR_PASSWORD, 1017);

    private static final Set<Integer> KEEP_STATE = Set.of(ErrorCode.DUPLICATE_KEY_1);

    /** The same error with the Oracle code and {@code ORA-} message of H2's error, if it has one. */
    static SQLException oracleError(SQLException e) {
        Integer code = ORACLE_CODES.get(e.getErrorCode());
        // An H2 error without an entry here keeps H2's own code, SQL state and message, where
        // Oracle reports an ORA- code.
        if (code == null) {
            return e;
        }
        SQLException oracle = new SQLException(String.format("ORA-%05d: %s", code, e.getMessage()),
                KEEP_STATE.contains(e.getErrorCode()) ? e.getSQLState() : "42000", code, e);
        return oracle;
    }
}
