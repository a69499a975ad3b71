package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hook for path validation.
 */
public class PathValidationDispatchHook {
}
