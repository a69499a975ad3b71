package oracle.dbtools.http.cors;

/**
 * The filter for CORS responses.
 */
public class CORSResponseFilter {
}
