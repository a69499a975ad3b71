package oracle.dbtools.http.filters;

/**
 * The HTTP filters.
 */
public class Filters {
}
