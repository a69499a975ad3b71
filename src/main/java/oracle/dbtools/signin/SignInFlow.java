/*
 * Hands each request a new SignInState built around the shared entropy source, so this class
 * itself keeps nothing between requests.
 */
package oracle.dbtools.signin;

import javax.servlet.http.HttpServletRequest;

import jakarta.inject.Inject;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Gives the sign-in state of a request; see {@link SignInState}.
 */
@Provides
public class SignInFlow {

    @Inject
    SignInFlow(SecureEntropy entropy) {
        this.entropy = entropy;
    }

    public SignInState state(HttpServletRequest request) {
        return new SignInState(request, entropy);
    }

    private final SecureEntropy entropy;
}
