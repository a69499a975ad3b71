package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers cross-origin preflight requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CORSPreflightFilter {
}
