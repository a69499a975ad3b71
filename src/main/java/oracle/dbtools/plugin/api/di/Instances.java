package oracle.dbtools.plugin.api.di;

import java.util.Map;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Instances given explicitly, by type qualifier.
 */
public interface Instances {

    <T> InstanceProvider<T> select(TypeQualifier<T> type);

    default <T> InstanceProvider<T> select(Class<T> type) {
        return select(TypeQualifier.provides(type));
    }

    /**
     * Every explicitly given entry.
     */
    Iterable<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries();
}
