package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reports the current session; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CurrentSessionServlet {
}
