package oracle.dbtools.http.auth;

/**
 * The servlet of the current session.
 */
public class CurrentSessionServlet {
}
