package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * No instance of a required type qualifier can be provided.
 */
public class DependencyNotAvailableException extends DependencyInjectionException {

    public DependencyNotAvailableException(TypeQualifier<?> type) {
        super("Dependency not available: " + type);
        this.type = type;
    }

    /**
     * The type cannot be built because something it needs is not available.
     */
    public static DependencyNotAvailableException notAvailable(Class<?> type) {
        return new DependencyNotAvailableException(TypeQualifier.provides(type));
    }

    public TypeQualifier<?> type() {
        return type;
    }

    private final transient TypeQualifier<?> type;

    private static final long serialVersionUID = 1L;
}
