package oracle.dbtools.auth.sessions;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The sessions of signed-in users, held in memory for the life of the application scope.
 */
@Provides
public class Sessions {

    @Inject
    Sessions(SecureEntropy entropy, TimingClock clock) {
        this.entropy = entropy;
        this.clock = clock;
    }

    /**
     * @param lifetime how long the session lasts; {@code null} for eight hours
     * @return the new session of the authenticated user
     */
    public SecurityToken create(SecurityToken.Kind kind, IdentityDomain identityDomain, AuthenticationResult result,
            TimeDuration lifetime) {
        long duration = (lifetime == null ? DEFAULT_LIFETIME : lifetime).toMillis();
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(entropy.bytes(32));
        SecurityToken token = new SecurityToken(id, kind, identityDomain, result.user(), clock.currentTimeMillis() + duration);
        tokens.put(id, token);
        return token;
    }

    /**
     * @return the session with this identifier, or {@code null} when there is none or it ended
     */
    public SecurityToken get(String id) {
        SecurityToken token = id == null ? null : tokens.get(id);
        if (token != null && token.expires() <= clock.currentTimeMillis()) {
            tokens.remove(id);
            return null;
        }
        return token;
    }

    private static final TimeDuration DEFAULT_LIFETIME = new TimeDuration(8, TimeUnit.HOURS);
    private final SecureEntropy entropy;
    private final TimingClock clock;
    private final Map<String, SecurityToken> tokens = new ConcurrentHashMap<>();
}
