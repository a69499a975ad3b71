package oracle.dbtools.http.resources;

/**
 * The provider of the compression filter.
 */
public class CompressionFilterProvider {
}
