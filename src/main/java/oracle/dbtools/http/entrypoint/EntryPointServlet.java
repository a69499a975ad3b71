package oracle.dbtools.http.entrypoint;

/**
 * The servlet of the HTTP entry point.
 */
public class EntryPointServlet {
}
