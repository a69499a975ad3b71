package oracle.dbtools.http.remote.validate;

/**
 * The dispatch hook for remote authorization constraints.
 */
public class RemoteAuthorizationConstraintsDispatchHook {
}
