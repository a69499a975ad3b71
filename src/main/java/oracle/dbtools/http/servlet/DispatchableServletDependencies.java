package oracle.dbtools.http.servlet;

/**
 * The dependencies of dispatchable servlets.
 */
public class DispatchableServletDependencies {
}
