/*
 * Makes immutable lists: lists() returns a factory whose empty() gives an element-less
 * ImmutableList.
 */
package oracle.dbtools.common.immutables;

import java.util.Collections;

/**
 * Factories of immutable collections.
 */
public final class Immutables {

    private Immutables() {
    }

    public static <T> Lists<T> lists() {
        return new Lists<>();
    }

    /**
     * Makes {@link ImmutableList}s.
     */
    public static final class Lists<T> {

        public ImmutableList<T> empty() {
            // Extend it via modify(), which builds a new list.
            return new ImmutableList<>(Collections.emptyList());
        }
    }
}
