package oracle.dbtools.common.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds {@link AssociativeArray}s.
 */
public final class AssociativeArrays {

    private AssociativeArrays() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * @return an associative array with the entries of {@code map}, in its iteration order
     */
    public static <K, V> AssociativeArray<K, V> fromMap(Map<? extends K, ? extends V> map) {
        return new Array<>(new LinkedHashMap<>(map));
    }

    /**
     * Adds entries in order; a key added again keeps its first place and takes the new value.
     * Values may be {@code null}.
     */
    public static final class Builder<K, V> {
        private Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public AssociativeArray<K, V> build() {
            return new Array<>(new LinkedHashMap<>(entries));
        }

        private final Map<K, V> entries = new LinkedHashMap<>();
    }

    private static final class Array<K, V> extends AbstractMap<K, V> implements AssociativeArray<K, V> {
        Array(Map<K, V> entries) {
            this.entries = entries;
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            return Collections.unmodifiableMap(entries).entrySet();
        }

        @Override
        public boolean containsKey(Object key) {
            return entries.containsKey(key);
        }

        @Override
        public V get(Object key) {
            return entries.get(key);
        }

        private final Map<K, V> entries;
    }
}
