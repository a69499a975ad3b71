package oracle.dbtools.http.auth;

/**
 * The constraint that challenges with HTTP Basic authentication.
 */
public class HttpBasicChallengeConstraint {
}
