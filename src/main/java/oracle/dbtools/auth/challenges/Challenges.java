/*
 * Hands out a challenge builder for a given authentication scheme.
 */
package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Makes authentication challenges.
 */
public interface Challenges {

    AuthenticationChallenge.Builder builder(String scheme);
}
