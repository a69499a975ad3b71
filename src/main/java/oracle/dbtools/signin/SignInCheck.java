/*
 * Handles the sign-in form POST to /sign-in/check. The per-request SignInState comes from
 * SignInFlow, and an HTMLFormAuthentication handler wraps the request for the authenticators. On
 * success the same handler is asked for the identity domain, a first-party SecurityToken is
 * created, the state records it on the response, and the HTTP session used during sign-in is
 * invalidated. On failure the state writes the failure response and the session is left alone.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Checks the credentials posted by the sign in form and creates a first party
 * session on success.
 */
@Provides
@Dispatches(@PathTemplate("/sign-in/check"))
public class SignInCheck extends HttpServlet {
  private final Authenticators authenticators;
  private final SignInFlow flow;
  private final Sessions sessions;
  private static final long serialVersionUID = 5272834519251220628L;

  @Inject
  SignInCheck(Authenticators auth, Sessions sessions, SignInFlow flow) {
    this.authenticators = auth;
    this.sessions = sessions;
    this.flow = flow;
  }

  /**
   * Handle a POST from the sign in page.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The state is fetched before authentication and before the session can be invalidated later
    // in this method.
    SignInState state = flow.state(req);

    // The same handler is reused below for the identity-domain callback, so it must serve both the
    // credentials and the domain.
    CallbackHandler handler = new HTMLFormAuthentication(req);
    AuthenticationResult result = authenticators.authenticate(handler, req);

    if (result.isValid()) {
      // get identity domain name
      IdentityDomainCallback callback = new IdentityDomainCallback();
      try {
        handler.handle(new Callback[] { callback });
      } catch (UnsupportedCallbackException e) {
        // A handler that cannot supply the identity domain after a valid login is treated as an
        // internal error.
        throw new IllegalStateException(e);
      }
      IdentityDomain identityDomain = callback.getIdentityDomain();

      // create session
      SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
      // A null token is treated as a hard failure rather than an authentication failure.
      if (firstPartyToken == null) {
        throw new IllegalStateException();
      }

      // complete state by storing session
      try {
        // The finally block invalidates the sign-in session even if recording the new session
        // throws.
        state.sessionCreated(resp, firstPartyToken);
      } finally {
        // clean up the HTTP session used during sign in
        invalidateSession(req);
      }
    } else {
      // On failure the HTTP session is kept, so the sign-in state stays available for another
      // attempt.
      state.authenticationFailed(resp);
    }
  }

  private void invalidateSession(HttpServletRequest req) {
    // getSession(false) avoids creating a new session only to invalidate it.
    HttpSession session = req.getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }
}
