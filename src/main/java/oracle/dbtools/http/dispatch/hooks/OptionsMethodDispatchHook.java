package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hook for the OPTIONS method.
 */
public class OptionsMethodDispatchHook {
}
