package oracle.dbtools.common.immutables;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that never changes; {@link #modify()} starts a new list from its elements.
 */
public final class ImmutableList<T> extends AbstractList<T> {

    ImmutableList(List<T> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public T get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    public Builder<T> modify() {
        return new Builder<>(elements);
    }

    private final List<T> elements;

    /**
     * Collects the elements of a new list.
     */
    public static final class Builder<T> {

        Builder(List<T> elements) {
            this.elements = new ArrayList<>(elements);
        }

        public Builder<T> add(T element) {
            elements.add(element);
            return this;
        }

        public ImmutableList<T> build() {
            return new ImmutableList<>(elements);
        }

        private final List<T> elements;
    }
}
