package oracle.dbtools.http.filters;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes Location headers absolute; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class AbsoluteLocationFilter {
}
