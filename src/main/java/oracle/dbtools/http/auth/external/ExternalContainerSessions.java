package oracle.dbtools.http.auth.external;

/**
 * The sessions of an external container.
 */
public class ExternalContainerSessions {
}
