package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Adds cross-origin response headers; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CORSResponseFilter {
}
