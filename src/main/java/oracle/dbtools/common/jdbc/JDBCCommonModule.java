/*
 * Tells the dependency-injection framework which JDBC pool types it may build: types() wraps the
 * JDBCPoolCache, DataSourceTargets and SchemaTargets classes into the TypeReflections that this
 * module reports.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * Registers the JDBC pool types.
 */
@Provides
public class JDBCCommonModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            JDBCPoolCache.class,
            DataSourceTargets.class,
            SchemaTargets.class,
        });
    }
}
