package oracle.dbtools.common.util;

/**
 * Text forms of primitive values.
 */
public final class PrimitiveTypes {

    private PrimitiveTypes() {
    }

    /**
     * @return the number's own text form (so 1.0E10, NaN and Infinity as Java writes them), or
     *         null for null
     */
    public static String string(Number value) {
        return value == null ? null : value.toString();
    }
}
