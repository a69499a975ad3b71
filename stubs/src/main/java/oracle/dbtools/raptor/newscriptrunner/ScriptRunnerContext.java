package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.query.Bind;

/**
 * Stand-in for the script context of the SQL command-line library: the connection a script runs
 * on, its bind variables, and named properties through which the caller sets options
 * ({@code sqlformat}) and the runner reports ({@code sqldev.error},
 * {@code script.runner.restricted}, {@code script.runner.restricted.message}).
 */
public class ScriptRunnerContext {

    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, Bind> varMap = new LinkedHashMap<>();
    private Connection currentConnection;

    /** The runner answers its output as a string; no encoding is kept. */
    public static void setOutputEncoding(String encoding) {
    }

    /** The runner substitutes no {@code &} variables; the setting is not kept. */
    public void setSubstitutionOn(boolean on) {
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) properties.get(name);
    }

    /** The bind variables by name. */
    public Map<String, Bind> getVarMap() {
        return varMap;
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection connection) {
        this.currentConnection = connection;
    }
}
