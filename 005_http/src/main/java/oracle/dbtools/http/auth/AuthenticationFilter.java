package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class AuthenticationFilter {
}
