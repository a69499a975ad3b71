package oracle.dbtools.http.secure;

/**
 * The filter that forces HTTPS.
 */
public class ForceHttpsFilter {
}
