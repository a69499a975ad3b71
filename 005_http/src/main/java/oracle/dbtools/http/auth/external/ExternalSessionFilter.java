package oracle.dbtools.http.auth.external;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Binds the session of an external container to a request; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ExternalSessionFilter {
}
