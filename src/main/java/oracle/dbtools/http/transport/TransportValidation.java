package oracle.dbtools.http.transport;

/**
 * The transport validation.
 */
public class TransportValidation {
}
