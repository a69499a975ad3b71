package oracle.dbtools.http.routes;

/**
 * The provider of route patterns.
 */
public class RoutePatternsProvider {
}
