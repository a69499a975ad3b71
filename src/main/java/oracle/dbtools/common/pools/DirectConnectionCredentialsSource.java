package oracle.dbtools.common.pools;

import java.util.Locale;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Where a pool's direct connections take their credentials from: the pool's own settings, or the
 * request. Set by a pool's {@code db.credentialsSource} setting ({@code pool} when absent).
 */
public enum DirectConnectionCredentialsSource {
    POOL, REQUEST;

    /** The pool setting that chooses the source. */
    public static final String SETTING = "db.credentialsSource";

    /**
     * @return the source the pool settings choose, POOL when unset
     * @throws IllegalArgumentException when the setting names no source
     */
    public static DirectConnectionCredentialsSource from(SecureConfiguration conf) {
        return valueOf(conf.get(SETTING, "pool").trim().toUpperCase(Locale.ROOT));
    }
}
