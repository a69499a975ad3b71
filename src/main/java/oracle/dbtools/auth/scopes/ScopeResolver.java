package oracle.dbtools.auth.scopes;

/**
 * Answers whether a principal was granted an OAuth scope.
 */
public interface ScopeResolver {

    boolean doesUserHaveScope(String scope);
}
