package oracle.dbtools.http.routes;

/**
 * A path that a {@link RoutePattern} matched.
 */
public final class RoutePatternMatch {

    RoutePatternMatch(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;
}
