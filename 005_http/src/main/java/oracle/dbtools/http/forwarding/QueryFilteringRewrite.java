package oracle.dbtools.http.forwarding;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Rewrites query filters of forwarded requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class QueryFilteringRewrite {
}
