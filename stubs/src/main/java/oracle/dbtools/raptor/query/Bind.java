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

    private final String name;
    private final String dataType;
    private final String size;
    private final String value;
    private final String displayValue;
    private final Mode mode;

    public Bind(String name, String dataType, String size, String value, String displayValue, Mode mode) {
        this.name = name;
        this.dataType = dataType;
        this.size = size;
        this.value = value;
        this.displayValue = displayValue;
        this.mode = mode;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return mode + " " + name + ' ' + dataType + (size == null ? "" : "(" + size + ")") + '=' //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (displayValue == null ? value : displayValue);
    }
}
