package oracle.dbtools.auth.domain;

/**
 * The realm that a user is known in; sessions are made within one.
 */
public final class IdentityDomain {

    private IdentityDomain(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The users of the configuration.
     */
    public static final IdentityDomain DEFAULT = new IdentityDomain("default");
    private final String name;
}
