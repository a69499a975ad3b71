package oracle.dbtools.plugin.api.routes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A request path that matched a path template: the template's name and value, and the values of
 * its parameters.
 */
public final class PathTemplateMatch {

    public PathTemplateMatch(String name, String template, Map<String, List<String>> parameters) {
        this.name = name;
        this.template = template;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * The name of the template, "" when it has none.
     */
    public String name() {
        return name;
    }

    /**
     * The template's value, e.g. {@code /sign-in/:resource*}.
     */
    public String template() {
        return template;
    }

    /**
     * The value of a parameter: of the path template, else of the query.
     */
    public String parameter(String name) {
        return parameters().get(name);
    }

    /**
     * The values of the path template's parameters, and of the query's parameters that the path
     * template does not name.
     */
    public MultiMap<String, String> parameters() {
        return MultiMap.of(parameters);
    }

    @Override
    public String toString() {
        return name + " " + template + " " + parameters;
    }

    private final String name;
    private final String template;
    private final Map<String, List<String>> parameters;
}
