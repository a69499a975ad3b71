package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * A session of a signed-in user, found by its identifier (the value of the session cookie).
 */
public final class SecurityToken {

    SecurityToken(String id, Kind kind, IdentityDomain identityDomain, String user, long expires) {
        this.id = id;
        this.kind = kind;
        this.identityDomain = identityDomain;
        this.user = user;
        this.expires = expires;
    }

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    public String user() {
        return user;
    }

    /**
     * @return when the session ends, in milliseconds since the epoch
     */
    public long expires() {
        return expires;
    }

    /**
     * Who made the session.
     */
    public enum Kind {
        /**
         * The user signed in with this program's own sign-in page.
         */
        FIRST_PARTY
    }

    private final String id;
    private final Kind kind;
    private final IdentityDomain identityDomain;
    private final String user;
    private final long expires;
}
