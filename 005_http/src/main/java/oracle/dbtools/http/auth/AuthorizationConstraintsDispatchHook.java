package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Adds constraints at dispatch; registered by HttpModule, with no behaviour of its own yet: the Dispatcher authorizes each request.
 */
@Provides
public class AuthorizationConstraintsDispatchHook {
}
