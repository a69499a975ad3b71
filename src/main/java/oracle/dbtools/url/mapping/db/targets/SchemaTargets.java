package oracle.dbtools.url.mapping.db.targets;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;

/**
 * Finds the schemas of a pool's database that are enabled for REST access
 * ({@code ORDS_METADATA.ORDS_SCHEMAS}), by schema name or by URL alias.
 */
@Provides
public class SchemaTargets implements JDBCDataSource {
    private static final String BY_SCHEMA = "SELECT PARSING_SCHEMA, PATTERN FROM ORDS_METADATA.ORDS_SCHEMAS"
            + " WHERE PARSING_SCHEMA = UPPER(:schema) AND STATUS = 'ENABLED'";
    private static final String BY_ALIAS = "SELECT PARSING_SCHEMA, PATTERN FROM ORDS_METADATA.ORDS_SCHEMAS"
            + " WHERE LOWER(PATTERN) = LOWER(:alias) AND STATUS = 'ENABLED'";

    private final JDBCPoolCache pools;

    @Inject
    SchemaTargets(JDBCPoolCache pools) {
        this.pools = pools;
    }

    /**
     * @return the enabled schema that the identifier names, or null when it is not enabled
     */
    public SchemaTarget schemaTarget(DataSourceIdentifier id) throws SQLException {
        return find(pools.locator(id.pool()), BY_SCHEMA, id.schema());
    }

    /**
     * @return the enabled schema of the pool with this URL alias, or null when there is none
     */
    public SchemaTarget schemaTargetByAlias(String pool, String alias) throws SQLException {
        return find(pools.locator(pool), BY_ALIAS, alias);
    }

    /**
     * Looks the alias up in the pool named {@code default}, else in the first configured pool.
     */
    @Override
    public Connection getConnectionByAlias(String alias) throws SQLException {
        JDBCPoolLocator locator = pools.locator("default");
        Iterator<JDBCPoolLocator> all = pools.poolLocators().iterator();
        if (locator == null && all.hasNext()) {
            locator = all.next();
        }
        SchemaTarget target = find(locator, BY_ALIAS, alias);
        if (target == null) {
            throw new SQLException("No schema is enabled with the alias: " + alias);
        }
        return target.getConnection();
    }

    private SchemaTarget find(JDBCPoolLocator locator, String sql, String key) throws SQLException {
        if (locator == null || key == null) {
            return null;
        }
        JDBCPool pool = pools.pool(locator);
        try (Connection connection = pool.getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DataSourceIdentifier id = DataSourceIdentifier.builder(locator.id().pool())
                        .poolType(PoolType.ORDS_PUBLIC_USER).schemaType(SchemaType.ORDS).schema(rs.getString(1))
                        .build();
                return new SchemaTarget(id, locator.conf(), pool, rs.getString(2));
            }
        }
    }
}
