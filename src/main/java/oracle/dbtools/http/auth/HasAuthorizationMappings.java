package oracle.dbtools.http.auth;

/**
 * A source of constraints mapped to request paths; it is asked before the other
 * {@link HasAuthorization} sources.
 */
public interface HasAuthorizationMappings extends HasAuthorization {
}
