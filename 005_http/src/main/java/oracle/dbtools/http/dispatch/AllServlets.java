package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * All registered servlets; registered by HttpModule, with no behaviour of its own yet: DispatchableServlets finds the dispatched ones.
 */
@Provides
public class AllServlets {
}
