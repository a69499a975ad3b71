package oracle.dbtools.http.remote.validate;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Applies remotely validated constraints at dispatch; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class RemoteAuthorizationConstraintsDispatchHook {
}
