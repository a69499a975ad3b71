package oracle.dbtools.common.pools;

/**
 * The kind of schema a data source works in.
 */
public enum SchemaType {
    /** A schema that is enabled for REST access, with its URL alias. */
    ORDS(true),
    /** A schema reached directly, with no REST enablement of its own. */
    DIRECT(false);

    private final boolean ordsEnabled;

    SchemaType(boolean ordsEnabled) {
        this.ordsEnabled = ordsEnabled;
    }

    public boolean isOrdsEnabled() {
        return ordsEnabled;
    }
}
