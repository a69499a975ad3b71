package oracle.dbtools.http.cors;

/**
 * Cross-origin requests.
 */
public class CrossOriginRequests {
}
