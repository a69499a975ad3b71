package oracle.dbtools.http.resources;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves static resources; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpResourcesProvider {
}
