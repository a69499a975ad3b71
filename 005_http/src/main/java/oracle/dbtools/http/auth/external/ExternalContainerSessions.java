package oracle.dbtools.http.auth.external;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Sessions that an external container keeps; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ExternalContainerSessions {
}
