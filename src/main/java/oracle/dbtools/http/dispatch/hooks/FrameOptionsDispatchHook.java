package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hook for frame options.
 */
public class FrameOptionsDispatchHook {
}
