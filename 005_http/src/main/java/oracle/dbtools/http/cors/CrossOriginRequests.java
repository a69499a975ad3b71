package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells cross-origin requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CrossOriginRequests {
}
