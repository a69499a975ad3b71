package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compiles the route patterns of services, such as {@code _sdw/*}, relative to a base path.
 */
@Provides
public class ResourceModulePatterns {

    /**
     * @param basePath the base path that the pattern follows, such as {@code ""} or {@code hr/}
     * @param pattern  the pattern of the service, see {@link RoutePattern}
     * @param priority the pattern's rank among those of its module; no part of the match
     * @return the compiled pattern of {@code basePath + pattern}
     */
    public RoutePattern servicePattern(String basePath, String pattern, int priority) {
        return new RoutePattern(basePath + pattern);
    }
}
