package oracle.dbtools.common.util;

import java.util.Map;

/**
 * An unmodifiable map that keeps its keys in the order they were added; the named values that a
 * template is rendered with. Built by {@link AssociativeArrays}.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface AssociativeArray<K, V> extends Map<K, V> {
}
