package oracle.dbtools.http.routes;

import java.util.regex.Pattern;

/**
 * A pattern of paths: literal text, {@code :name} for one non-empty path segment, and a final
 * {@code *} for any rest of the path, empty included. E.g. {@code _sdw/*} matches {@code _sdw/}
 * and {@code _sdw/a/b}; {@code _helper/} matches only itself.
 */
public final class RoutePattern {

    public RoutePattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?=[/*])|(?<=[/*])")) {
            if (part.equals("*")) {
                regex.append(".*");
            } else if (part.startsWith(":") && part.length() > 1) {
                regex.append("[^/]+");
            } else {
                regex.append(Pattern.quote(part));
            }
        }
        this.pattern = pattern;
        this.regex = Pattern.compile(regex.toString());
    }

    /**
     * @return the match, or {@code null} when {@code path} does not match the whole pattern
     */
    public RoutePatternMatch matches(String path) {
        return path != null && regex.matcher(path).matches() ? new RoutePatternMatch(path) : null;
    }

    @Override
    public String toString() {
        return pattern;
    }

    private final String pattern;
    private final Pattern regex;
}
