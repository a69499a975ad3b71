/*
 * Implements Challenges by delegating straight to AuthenticationChallenge.builder, with no state
 * of its own.
 */
package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * {@link Challenges} provider.
 */
public class ChallengesProvider implements Challenges {

    @Override
    public AuthenticationChallenge.Builder builder(String scheme) {
        return AuthenticationChallenge.builder(scheme);
    }
}
