package oracle.dbtools.http.resource.pagination.impl;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Paginated requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class PaginatedRequestsProvider {
}
