package oracle.dbtools.http.cors;

/**
 * The filter for CORS preflight requests.
 */
public class CORSPreflightFilter {
}
