package oracle.dbtools.plugin.api.collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose keys may each have several values, such as the parameters of a request.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface MultiMap<K, V> {

    /**
     * @return the first value of {@code key}, or {@code null} when it has none
     */
    V get(K key);

    /**
     * @return an unmodifiable multi-map over a copy of {@code values}
     */
    static <K, V> MultiMap<K, V> of(Map<K, ? extends List<V>> values) {
        Map<K, List<V>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return key -> {
            List<V> found = copy.get(key);
            return found == null || found.isEmpty() ? null : found.get(0);
        };
    }
}
