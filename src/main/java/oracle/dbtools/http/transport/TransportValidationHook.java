package oracle.dbtools.http.transport;

/**
 * The hook for transport validation.
 */
public class TransportValidationHook {
}
