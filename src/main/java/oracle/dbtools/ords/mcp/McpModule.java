/*
 * Tells the dependency injection framework which classes of the MCP feature it builds and injects.
 * These are the feature settings, the access policy, the JWT parser and request authenticator for
 * bearer tokens, the role- and scope-based principals, the pool catalog, the connection context
 * manager, and the SQL run tool with its adapter.
 */
package oracle.dbtools.ords.mcp;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.ords.mcp.access.McpAccessPolicy;
import oracle.dbtools.ords.mcp.access.McpJWTParser;
import oracle.dbtools.ords.mcp.access.McpRequestAuthenticator;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.sqlrun.RunSqlTool;
import oracle.dbtools.ords.mcp.tools.sqlrun.SqlclRunSqlToolAdapter;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the MCP settings, the bearer-token check, the pool catalog and the MCP tools.
 */
@Provides
public class McpModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        // McpJWTParser is listed so that its injected constructor receives the JWT profile
        // settings. These are marked optional, so any of them may arrive as null, and JWTParser
        // then refuses the tokens.
        return DependencyInjectionModule.types(new Class<?>[] {
            McpFeatureSettings.class,
            McpAccessPolicy.class,
            McpJWTParser.class,
            McpRequestAuthenticator.class,
            RoleBasedPrincipals.class,
            ScopeBasedPrincipals.class,
            McpPoolCatalog.class,
            McpConnectionContextManager.class,
            SqlclRunSqlToolAdapter.class,
            RunSqlTool.class,
        });
    }
}
