package oracle.dbtools.http.auth.external;

/**
 * The filter that validates access through an external container.
 */
public class ExternalAccessValidationFilter {
}
