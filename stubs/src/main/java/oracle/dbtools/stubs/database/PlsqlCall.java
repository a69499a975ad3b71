package oracle.dbtools.stubs.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * One run of a PL/SQL block in the Oracle database stand-in: the block's text, its bind values by
 * position (1-based; a {@code :name} bind counts as one position) and its OUT values.
 */
public final class PlsqlCall {
    private final Connection connection;
    private final String text;
    private final Map<Integer, Object> in;
    private final Map<Integer, Object> out;

    PlsqlCall(Connection connection, String text, Map<Integer, Object> in, Map<Integer, Object> out) {
        this.connection = connection;
        this.text = text;
        this.in = in;
        this.out = out;
    }

    /**
     * @return the H2 connection of the session that sent the block
     */
    public Connection connection() {
        return connection;
    }

    public String text() {
        return text;
    }

    /**
     * @return the value bound at this position, or null
     */
    public Object in(int position) {
        return in.get(position);
    }

    /**
     * @return the value bound at this position as text, or null
     */
    public String string(int position) {
        Object value = in.get(position);
        return value == null ? null : value.toString();
    }

    /**
     * Sets the value that an OUT parameter at this position reads.
     */
    public void out(int position, Object value) {
        out.put(position, value);
    }

    /**
     * @return an Oracle-style error, e.g. {@code error(1920, "user name 'X' conflicts ...")} gives
     *         ORA-01920
     */
    public static SQLException error(int code, String message) {
        return new SQLException(String.format("ORA-%05d: %s", code, message), "72000", code);
    }
}
