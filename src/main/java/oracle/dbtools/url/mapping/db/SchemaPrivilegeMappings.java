/*
 * Finds the privilege protecting a schema request, using the mapping held in the request scope and
 * querying through that scope's connection. Each pattern is turned into a regular expression and
 * matched against the request's path info. A match is returned as a constraint naming the
 * privilege and its roles.
 */
package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * The privileges that protect a schema's resources, from the schema's database: a privilege
 * ({@code ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES} gives its roles) protects the paths that match
 * one of its patterns ({@code ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS}), such as
 * {@code /database/*}, below the schema's base path. The first mapping in pattern order that
 * matches wins.
 */
@Provides
public class SchemaPrivilegeMappings implements HasAuthorizationMappings {
    private static final String MAPPINGS = "SELECT name, pattern FROM ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS ORDER BY pattern";
    private static final String ROLES = "SELECT role_name FROM ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES WHERE privilege_name = :name ORDER BY role_name";

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        Services scope = ServletRequests.getInstance().services(request);
        TypeQualifier<URLMapping> mappingType = TypeQualifier.provides(URLMapping.class);
        // Requests with no mapping in scope, or whose mapping is a pool rather than a schema, get
        // no constraint.
        if (!scope.canProvide(mappingType) || !(scope.acquire(mappingType) instanceof DatabaseURLMapping mapping)
                || mapping.id().schema() == null) {
            return null;
        }
        // After the mapper's rewrite, path info is relative to the schema's base path; a missing
        // one counts as the root.
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        // This is the connection the schema mapping placed in the request scope.
        Connection connection = scope.acquire(Connection.class);
        try (PreparedStatement ps = connection.prepareStatement(MAPPINGS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (matches(rs.getString(2), path)) {
                    // Roles are read on the same connection while the mapping result set is still
                    // open.
                    return new PrivilegeConstraint(rs.getString(1), roles(connection, rs.getString(1)));
                }
            }
            return null;
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * Returns the roles in name order, or an empty list when there are none.
     */
    private static List<String> roles(Connection connection, String privilege) throws SQLException {
        List<String> roles = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(ROLES)) {
            ps.setString(1, privilege);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return roles;
    }

    /**
     * A {@code *} in a pattern stands for any text, so {@code /database/*} matches
     * {@code /database/datapump/jobs/}.
     */
    static boolean matches(String pattern, String path) {
        StringBuilder regex = new StringBuilder();
        for (String literal : pattern.split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(literal));
        }
        return path.matches(regex.toString());
    }
}
