package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Identifies what is injected: a type, and optionally the name that {@code @Named} gives it.
 *
 * @param <T> the type
 */
public final class TypeQualifier<T> {

    private TypeQualifier(Class<T> type, String name) {
        this.type = Objects.requireNonNull(type);
        this.name = name;
    }

    /**
     * The providers of a type, without a name.
     */
    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(type, null);
    }

    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        return new TypeQualifier<>(type, name);
    }

    public Class<T> type() {
        return type;
    }

    /**
     * Null when the qualifier has no name.
     */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypeQualifier)) {
            return false;
        }
        TypeQualifier<?> other = (TypeQualifier<?>) obj;
        return type.equals(other.type) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name == null ? type.getName() : type.getName() + "@" + name;
    }

    private final Class<T> type;
    private final String name;
}
