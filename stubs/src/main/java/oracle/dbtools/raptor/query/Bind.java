package oracle.dbtools.raptor.query;

/**
 * Stand-in for a bind variable of the SQL command-line library: a named, typed value that a
 * script's {@code :NAME} references take.
 */
public final class Bind {

    /** Direction of a bind. */
    public enum Mode {
        IN, OUT, INOUT
    }

    private final String value;

    public Bind(String name, String dataType, String size, String value, String displayValue, Mode mode) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
