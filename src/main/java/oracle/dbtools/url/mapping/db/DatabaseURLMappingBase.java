/*
 * Maps a request to a pool or to one schema of it, and runs the rest of the chain with that
 * schema's connections. A pool mapping has no base path; its resolve reads the alias from the
 * first path segment and returns a new mapping for that schema. That schema mapping's mapper moves
 * its base path from path info into the context path. Its doFilter then opens connections,
 * publishes them with the mapping in a request scope, runs the chain and closes them.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * The mapping of a pool (no schema; its requests name the schema by its URL alias in the first
 * segment of their path) or of one schema of the pool. A schema's requests run in a scope that
 * holds a connection working in the schema (the default and {@code @Named("ords")} one) and, when
 * the pool has an admin user, an {@code @Named("admin")} connection.
 */
public class DatabaseURLMappingBase implements DatabaseURLMapping {
    private final DataSourceTarget target;
    /**
     * Null for a pool mapping; for a schema mapping it is the segment the mapper moves into the
     * context path, and resolve returns the mapping unchanged.
     */
    private final String basePath;
    private final SchemaTargets schemas;
    private final JDBCPoolCache pools;

    DatabaseURLMappingBase(DataSourceTarget target, String basePath, SchemaTargets schemas, JDBCPoolCache pools) {
        this.target = target;
        this.basePath = basePath;
        this.schemas = schemas;
        this.pools = pools;
    }

    @Override
    public DataSourceIdentifier id() {
        return target.id();
    }

    @Override
    public DataSourceTarget target() {
        return target;
    }

    @Override
    public URLMapping resolve(HttpServletRequest request) throws TargetNotAvailableException {
        if (basePath != null) {
            return this;
        }
        // An empty alias, from missing path info or a bare "/", is refused without querying the
        // schemas.
        String alias = firstSegment(request.getPathInfo());
        try {
            SchemaTarget schema = alias.isEmpty() ? null : schemas.schemaTargetByAlias(id().pool(), alias);
            if (schema == null) {
                throw new TargetNotAvailableException("No schema is enabled with the alias: " + alias, null);
            }
            // The schema mapping keeps the pool cache so its doFilter can look up the pool's admin
            // pool.
            return new DatabaseURLMappingBase(schema, schema.basePath(), schemas, pools);
        } catch (SQLException e) {
            // A lookup failure counts as the schema being unavailable, with the database error
            // kept as cause.
            throw new TargetNotAvailableException(e.getMessage(), e);
        }
    }

    @Override
    public Mapper mapper() {
        return request -> {
            String alias = firstSegment(request.getPathInfo());
            // Only a request whose first segment equals the base path, ignoring case, is
            // rewritten. Any other request, and every request of a pool mapping, passes unchanged.
            // With base path hr under /ords, /hr/x becomes context path /ords/hr and path info /x.
            if (basePath == null || !alias.equalsIgnoreCase(basePath)) {
                return request;
            }
            return rebased(request, request.getContextPath() + '/' + alias,
                    request.getPathInfo().substring(alias.length() + 1));
        };
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ServletRequests requests = ServletRequests.getInstance();
        // The scope builds on the request's current services and adds this mapping, which is how
        // SchemaPrivilegeMappings finds it later in the chain.
        Services.Builder scope = requests.services(request).modify().set(URLMapping.class, this);
        Connection connection = null;
        Connection admin = null;
        try {
            // A pool mapping opens no connection; its chain sees only the mapping added.
            if (id().schema() != null) {
                connection = target.getConnection();
                scope.set(Connection.class, connection).set(TypeQualifier.named(Connection.class, "ords"), connection);
                // The admin connection is set only when the pool cache gives an admin pool for
                // this pool.
                JDBCPool adminPool = pools.adminPool(pools.locator(id().pool()));
                if (adminPool != null) {
                    admin = adminPool.getConnection();
                    scope.set(TypeQualifier.named(Connection.class, "admin"), admin);
                }
            }
            // The request scope closes as the chain returns, before the finally block closes the
            // connections.
            try (Services requestScope = scope.build("Request Scope")) {
                chain.doFilter(requests.services(request, requestScope), response);
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        } finally {
            close(admin);
            close(connection);
        }
    }

    @Override
    public String toString() {
        return target + (basePath == null ? "" : " /" + basePath);
    }

    private static void close(Connection connection) throws ServletException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }

    /**
     * @return the first segment of the path, "" when there is none
     */
    static String firstSegment(String path) {
        // A null, empty or "/" path has no segment. For /hr/x the next slash is at index 3, giving
        // hr; /hr has no further slash and gives hr too.
        if (path == null || path.length() < 2) {
            return "";
        }
        int end = path.indexOf('/', 1);
        return end < 0 ? path.substring(1) : path.substring(1, end);
    }

    /**
     * @return the request with another split of its path into context path and path info
     */
    static HttpServletRequest rebased(HttpServletRequest request, String contextPath, String pathInfo) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getContextPath() {
                return contextPath;
            }

            @Override
            public String getPathInfo() {
                return pathInfo;
            }

            // An empty servlet path leaves the whole path split between the new context path and
            // path info.
            @Override
            public String getServletPath() {
                return "";
            }
        };
    }
}
