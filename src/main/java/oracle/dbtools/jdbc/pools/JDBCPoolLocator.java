package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Finds one pool: its identifier and its settings (the pool's settings over the global ones).
 */
public final class JDBCPoolLocator {
    private final DataSourceIdentifier id;
    private final SecureConfiguration conf;

    public JDBCPoolLocator(DataSourceIdentifier id, SecureConfiguration conf) {
        this.id = id;
        this.conf = conf;
    }

    public DataSourceIdentifier id() {
        return id;
    }

    public SecureConfiguration conf() {
        return conf;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
