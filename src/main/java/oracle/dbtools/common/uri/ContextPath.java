package oracle.dbtools.common.uri;

/**
 * The path that the web application is served under, such as {@code /ords}; empty at the root.
 */
public final class ContextPath {

    ContextPath(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;
}
