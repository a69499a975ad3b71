/*
 * Status 401 failure that carries no reasons, only authentication challenges.
 */
package oracle.dbtools.http.errors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Answered with 401 Unauthorized and a {@code WWW-Authenticate} header for each challenge.
 */
public class UnauthorizedException extends HttpStatusException {

    public UnauthorizedException(Throwable cause, AuthenticationChallenge... challenges) {
        super(401, cause, Collections.emptyList());
        // A null array gives no challenges. Arrays.asList wraps the given array, so later changes
        // to that array show through.
        this.challenges = challenges == null ? Collections.emptyList() : Arrays.asList(challenges);
    }

    public List<AuthenticationChallenge> challenges() {
        return challenges;
    }

    /**
     * Being transient, the challenges are not serialized, so a deserialized copy holds null here.
     */
    private final transient List<AuthenticationChallenge> challenges;

    private static final long serialVersionUID = 1L;
}
