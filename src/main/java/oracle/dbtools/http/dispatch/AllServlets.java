package oracle.dbtools.http.dispatch;

/**
 * All servlets.
 */
public class AllServlets {
}
