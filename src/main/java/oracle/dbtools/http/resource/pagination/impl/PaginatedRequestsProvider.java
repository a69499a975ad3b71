package oracle.dbtools.http.resource.pagination.impl;

/**
 * The provider of paginated requests.
 */
public class PaginatedRequestsProvider {
}
