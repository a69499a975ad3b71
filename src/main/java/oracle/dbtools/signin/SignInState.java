package oracle.dbtools.signin;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.cookies.messages.StatusMessage;

/**
 * Where a user is in signing in. The CSRF token and the user name of the last failed attempt are
 * kept in the HTTP session of the sign-in; the outcome of the last attempt in the short-lived
 * cookie {@value #MESSAGE_COOKIE} ({@code failed} or {@code signed-in}), which the sign-in form
 * clears once shown. A successful sign-in sets the session cookie {@value #SESSION_COOKIE} and
 * redirects to {@code sign-in/success}; a failed one redirects to the form.
 */
public final class SignInState {

    SignInState(HttpServletRequest request, SecureEntropy entropy) {
        this.request = request;
        this.entropy = entropy;
    }

    /**
     * @return the outcome of the last attempt, or {@code null}
     */
    public StatusMessage message() {
        String value = cookie(MESSAGE_COOKIE);
        if (FAILED.equals(value)) {
            return new StatusMessage(StatusMessage.Type.ERROR,
                    new TranslatableMessage(SignInState.class, "SignInFailed", "The user name or password is not valid"));
        }
        if (SIGNED_IN.equals(value)) {
            return new StatusMessage(StatusMessage.Type.SUCCESS,
                    new TranslatableMessage(SignInState.class, "SignedIn", "You are signed in"));
        }
        return null;
    }

    /**
     * @return the CSRF token of the sign-in, made (with the HTTP session) on first use
     */
    public String csrf() {
        HttpSession session = request.getSession();
        Object csrf = session.getAttribute(CSRF);
        if (csrf == null) {
            csrf = Base64.getUrlEncoder().withoutPadding().encodeToString(entropy.bytes(24));
            session.setAttribute(CSRF, csrf);
        }
        return csrf.toString();
    }

    /**
     * @return the user name of the last failed attempt, or {@code null}
     */
    public String userId() {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(USER_ID);
    }

    /**
     * The form is being shown: its message is consumed.
     */
    public void signInForm(HttpServletResponse response) {
        if (cookie(MESSAGE_COOKIE) != null) {
            response.addCookie(cookie(MESSAGE_COOKIE, "", 0, false));
        }
    }

    public void sessionCreated(HttpServletResponse response, SecurityToken token) throws IOException {
        response.addCookie(cookie(SESSION_COOKIE, token.id(), -1, true));
        response.addCookie(cookie(MESSAGE_COOKIE, SIGNED_IN, MESSAGE_AGE, false));
        response.sendRedirect(request.getContextPath() + "/sign-in/success");
    }

    public void authenticationFailed(HttpServletResponse response) throws IOException {
        request.getSession().setAttribute(USER_ID, request.getParameter(HTMLFormAuthentication.USERNAME));
        response.addCookie(cookie(MESSAGE_COOKIE, FAILED, MESSAGE_AGE, false));
        response.sendRedirect(request.getContextPath() + "/sign-in/");
    }

    private String cookie(String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private Cookie cookie(String name, String value, int maxAge, boolean session) {
        String context = request.getContextPath();
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(session ? (context.isEmpty() ? "/" : context) : context + "/sign-in/");
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        return cookie;
    }

    /**
     * The cookie that holds the session's identifier.
     */
    public static final String SESSION_COOKIE = "session_id";
    /**
     * The cookie that holds the outcome of the last attempt.
     */
    public static final String MESSAGE_COOKIE = "sign_in_status";
    private static final String FAILED = "failed";
    private static final String SIGNED_IN = "signed-in";
    private static final int MESSAGE_AGE = 300;
    private static final String CSRF = SignInState.class.getName() + ".csrf";
    private static final String USER_ID = SignInState.class.getName() + ".userId";
    private final HttpServletRequest request;
    private final SecureEntropy entropy;
}
