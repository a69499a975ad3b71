package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Route patterns; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class RoutePatternsProvider {
}
