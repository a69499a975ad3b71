package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hooks.
 */
public class DispatchHooks {
}
