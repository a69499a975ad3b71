package oracle.dbtools.http.filters;

/**
 * The filter for absolute locations.
 */
public class AbsoluteLocationFilter {
}
