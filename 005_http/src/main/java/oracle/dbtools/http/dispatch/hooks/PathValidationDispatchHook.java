package oracle.dbtools.http.dispatch.hooks;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates request paths at dispatch; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class PathValidationDispatchHook {
}
