package oracle.dbtools.http.remote.validate;

/**
 * The caches of remote host validation.
 */
public class RemoteHostValidationCaches {
}
