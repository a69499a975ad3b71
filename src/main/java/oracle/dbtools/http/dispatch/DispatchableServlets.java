/*
 * Collects, once at construction, each registered servlet type annotated with Dispatches, and
 * pairs it with each of its path templates as a Route. Callers ask a route whether it serves a
 * method and score a path against it. The best DispatchScore picks the servlet, and enabled checks
 * the servlet's EnabledBy setting in the services. A route splits its template once and matches
 * literal, :name and trailing :name* segments, with query parameters added under the path ones.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The registered servlets annotated with {@link Dispatches}, each with its path templates.
 */
@Provides
public class DispatchableServlets {

    @Inject
    DispatchableServlets(Services services) {
        this.services = services;
        List<Route> routes = new ArrayList<>();
        // Types without the annotation, and types that are not servlets, are skipped; a servlet
        // with several templates gives one route per template, in annotation order.
        for (Class<?> type : services.types()) {
            Dispatches dispatches = type.getAnnotation(Dispatches.class);
            if (dispatches != null && Servlet.class.isAssignableFrom(type)) {
                for (PathTemplate template : dispatches.value()) {
                    routes.add(new Route(type.asSubclass(Servlet.class), template));
                }
            }
        }
        // Read-only and built once, so the routes never change after construction.
        this.routes = Collections.unmodifiableList(routes);
    }

    public List<Route> routes() {
        return routes;
    }

    /**
     * True when the servlet has no {@link EnabledBy} setting, or its setting is true.
     */
    public boolean enabled(Class<?> servlet) {
        EnabledBy enabledBy = servlet.getAnnotation(EnabledBy.class);
        if (enabledBy == null) {
            return true;
        }
        TypeQualifier<String> setting = TypeQualifier.named(String.class, enabledBy.value());
        // A missing setting disables the servlet. String.valueOf turns a null value into "null",
        // which reads as false. Only "true", in any case and with surrounding spaces trimmed,
        // enables the servlet; a value such as yes counts as false.
        return services.canProvide(setting) && Boolean.parseBoolean(String.valueOf(services.acquire(setting)).trim());
    }

    private final Services services;
    private final List<Route> routes;

    /**
     * A path template of a servlet. Segments of the form {@code :name} match one segment; a last
     * segment {@code :name*} matches the rest of the path.
     */
    public static final class Route {

        Route(Class<? extends Servlet> servlet, PathTemplate template) {
            this.servlet = servlet;
            this.template = template;
            // The limit -1 keeps empty segments: a template a/ splits into a and an empty segment,
            // so it matches only paths that end in a slash.
            this.segments = template.value().split("/", -1);
        }

        public Class<? extends Servlet> servlet() {
            return servlet;
        }

        public PathTemplate template() {
            return template;
        }

        /**
         * True when the template serves the method: all methods when it lists none, and HEAD
         * wherever GET is served.
         */
        public boolean serves(String method) {
            if (template.methods().length == 0) {
                return true;
            }
            for (String served : template.methods()) {
                // HEAD is served by any template that lists GET; method names compare ignoring
                // case.
                if (served.equalsIgnoreCase(method) || ("HEAD".equalsIgnoreCase(method) && "GET".equalsIgnoreCase(served))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The score of the path (below the context and the schema's base path) against the
         * template, {@link DispatchScore#NO_MATCH} when it does not match.
         */
        public DispatchScore score(String path, Map<String, List<String>> query) {
            String[] parts = path.split("/", -1);
            Map<String, List<String>> parameters = new LinkedHashMap<>();
            int[] kinds = new int[segments.length];
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                boolean last = i == segments.length - 1;
                // Only the last segment can be a wildcard; an earlier :name* is taken as a :name
                // parameter whose name ends in *.
                if (last && segment.startsWith(":") && segment.endsWith("*")) {
                    // The wildcard needs a part of its own, which may be empty. For the template
                    // a/:rest*, the path a gives one part for two segments, so there is no match,
                    // while a/ gives rest as an empty string.
                    if (parts.length < segments.length) {
                        return DispatchScore.NO_MATCH;
                    }
                    // Joins the remaining parts with slashes, and the parameter name drops the
                    // colon and the star: a/:rest* against a/b/c gives rest = b/c.
                    String rest = String.join("/", java.util.Arrays.copyOfRange(parts, i, parts.length));
                    parameters.put(segment.substring(1, segment.length() - 1), List.of(rest));
                    kinds[i] = DispatchScore.WILDCARD;
                    return score(parameters, query, kinds);
                }
                if (i >= parts.length) {
                    return DispatchScore.NO_MATCH;
                }
                // A lone colon is not a parameter and must match literally. A parameter never
                // matches an empty part, so a//b does not match a/:id/b.
                if (segment.startsWith(":") && segment.length() > 1) {
                    if (parts[i].isEmpty()) {
                        return DispatchScore.NO_MATCH;
                    }
                    parameters.put(segment.substring(1), List.of(parts[i]));
                    kinds[i] = DispatchScore.PARAMETER;
                } else if (segment.equals(parts[i])) {
                    kinds[i] = DispatchScore.LITERAL;
                } else {
                    return DispatchScore.NO_MATCH;
                }
            }
            // Extra path parts fail: the template a/:id against a/1/2 gives three parts for two
            // segments.
            return parts.length == segments.length ? score(parameters, query, kinds) : DispatchScore.NO_MATCH;
        }

        private DispatchScore score(Map<String, List<String>> parameters, Map<String, List<String>> query, int[] kinds) {
            for (Map.Entry<String, List<String>> entry : query.entrySet()) {
                // putIfAbsent keeps the path value when a query parameter has the same name.
                parameters.putIfAbsent(entry.getKey(), entry.getValue());
            }
            return new DispatchScore(new PathTemplateMatch(template.name(), template.value(), parameters), kinds);
        }

        @Override
        public String toString() {
            return servlet.getName() + " " + template.value();
        }

        private final Class<? extends Servlet> servlet;
        private final PathTemplate template;
        private final String[] segments;
    }
}
