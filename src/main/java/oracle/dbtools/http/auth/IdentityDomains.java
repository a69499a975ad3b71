package oracle.dbtools.http.auth;

/**
 * The identity domains.
 */
public class IdentityDomains {
}
