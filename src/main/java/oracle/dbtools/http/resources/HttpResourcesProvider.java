package oracle.dbtools.http.resources;

/**
 * The provider of HTTP resources.
 */
public class HttpResourcesProvider {
}
