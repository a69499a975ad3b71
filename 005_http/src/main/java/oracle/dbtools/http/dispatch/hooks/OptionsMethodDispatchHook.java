package oracle.dbtools.http.dispatch.hooks;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers OPTIONS requests at dispatch; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class OptionsMethodDispatchHook {
}
