package oracle.dbtools.http.cors;

/**
 * The dispatch hook for CORS.
 */
public class CORSDispatchHook {
}
