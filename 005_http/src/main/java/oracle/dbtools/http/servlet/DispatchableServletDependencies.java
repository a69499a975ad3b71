package oracle.dbtools.http.servlet;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Dependencies of dispatched servlets; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class DispatchableServletDependencies {
}
