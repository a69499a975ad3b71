package oracle.dbtools.http.dispatch.hooks;

/**
 * The dispatch hook for pagination.
 */
public class PaginationDispatchHook {
}
