package oracle.dbtools.common.util;

/**
 * Text forms of primitive values.
 */
public final class PrimitiveTypes {

    private PrimitiveTypes() {
    }

    /**
     * @return the decimal text of the number (Java's own form, so NaN and Infinity as such), or
     *         null for null
     */
    public static String string(Number value) {
        return value == null ? null : value.toString();
    }
}
