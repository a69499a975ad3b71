package oracle.dbtools.http.remote.validate;

/**
 * The provider of remote validation.
 */
public class RemoteValidationProvider {
}
