package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hook for content type validation.
 */
public class ContentTypeValidationDispatchHook {
}
