/*
 * Bridges a JAAS callback login to an HTTP form post: the request is held from construction, and
 * each call to handle reads the named parameters from it again.
 */
package oracle.dbtools.signin;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;

/**
 * Answers the credential callbacks from the fields of the posted sign-in form: {@code username}
 * and {@code password}; the identity domain is that of the configuration's users.
 */
class HTMLFormAuthentication implements CallbackHandler {

    HTMLFormAuthentication(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in the order given. A callback of an unknown kind stops the loop
        // with an exception and leaves later callbacks unanswered.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(request.getParameter(USERNAME));
            } else if (callback instanceof PasswordCallback) {
                // A missing field yields a null password instead of an exception; a missing
                // username likewise sets a null name.
                String password = request.getParameter(PASSWORD);
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else if (callback instanceof IdentityDomainCallback) {
                ((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomain.DEFAULT);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * These are the form field names; changing them changes what the sign-in form must post.
     */
    static final String USERNAME = "username";
    static final String PASSWORD = "password";
    private final HttpServletRequest request;
}
