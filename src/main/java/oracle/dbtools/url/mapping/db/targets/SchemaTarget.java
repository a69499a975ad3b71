package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.jdbc.pools.JDBCPool;

/**
 * A schema that is enabled for REST access, and the base path (its URL alias) that its resources
 * are found under.
 */
public final class SchemaTarget extends DataSourceTarget {
    private final String basePath;

    SchemaTarget(DataSourceIdentifier id, SecureConfiguration conf, JDBCPool pool, String basePath) {
        super(id, conf, pool);
        this.basePath = basePath;
    }

    /**
     * @return the URL alias of the schema, such as {@code hr}
     */
    public String basePath() {
        return basePath;
    }
}
