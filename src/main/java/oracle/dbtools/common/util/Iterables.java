package oracle.dbtools.common.util;

import java.util.Collection;

/**
 * Helpers for iterables.
 */
public final class Iterables {

    private Iterables() {
    }

    /**
     * Adds every element to the collection and returns it.
     */
    public static <T, C extends Collection<T>> C add(C collection, Iterable<? extends T> elements) {
        for (T element : elements) {
            collection.add(element);
        }
        return collection;
    }
}
