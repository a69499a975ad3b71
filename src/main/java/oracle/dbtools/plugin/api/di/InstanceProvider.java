package oracle.dbtools.plugin.api.di;

import oracle.dbtools.common.di.DependencyNotAvailableException;

/**
 * The instances that a scope holds for one type qualifier.
 *
 * @param <T> the type provided
 */
public interface InstanceProvider<T> extends Iterable<T> {

    boolean isAvailable();

    /**
     * True when more than one instance is provided.
     */
    boolean hasMultiple();

    /**
     * The first instance.
     *
     * @throws DependencyNotAvailableException when none is available
     */
    T get();

    default T getOrNull() {
        return isAvailable() ? get() : null;
    }
}
