package oracle.dbtools.http.filters;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The registered filters; registered by HttpModule, with no behaviour of its own yet: the Dispatcher runs every HttpFilter.
 */
@Provides
public class Filters {
}
