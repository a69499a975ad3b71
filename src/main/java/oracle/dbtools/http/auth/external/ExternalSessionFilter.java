package oracle.dbtools.http.auth.external;

/**
 * The filter for sessions of an external container.
 */
public class ExternalSessionFilter {
}
