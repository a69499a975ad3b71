/*
 * Emptiness tests that accept null, one overload per kind of value; each returns true for null
 * before asking the value for its length or size.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Tests for null or empty values.
 */
public final class NullOrEmpty {

    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean nullOrEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean nullOrEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * A plain iterable has no size, so it counts as empty when a fresh iterator has no first
     * element.
     */
    public static boolean nullOrEmpty(Iterable<?> value) {
        return value == null || !value.iterator().hasNext();
    }
}
