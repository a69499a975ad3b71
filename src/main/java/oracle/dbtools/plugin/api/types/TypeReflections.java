/*
 * Keeps a read-only list of classes with repeats removed, in the order each class was first given;
 * iteration and toString follow that order.
 */
package oracle.dbtools.plugin.api.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An ordered set of types, as a module lists them.
 */
public final class TypeReflections implements Iterable<Class<?>> {

    private TypeReflections(List<Class<?>> types) {
        this.types = Collections.unmodifiableList(types);
    }

    public static TypeReflections of(Iterable<? extends Class<?>> types) {
        // A LinkedHashSet drops later repeats but keeps first-seen order, so [A, B, A] becomes [A,
        // B]; that order is then copied into the unmodifiable list.
        LinkedHashSet<Class<?>> set = new LinkedHashSet<>();
        for (Class<?> type : types) {
            set.add(type);
        }
        return new TypeReflections(new ArrayList<>(set));
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    @Override
    public Iterator<Class<?>> iterator() {
        return types.iterator();
    }

    @Override
    public String toString() {
        return types.toString();
    }

    private final List<Class<?>> types;
}
