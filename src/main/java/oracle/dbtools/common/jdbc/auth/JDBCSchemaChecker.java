package oracle.dbtools.common.jdbc.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * Tells whether the schema of a data source is enabled for REST access
 * ({@code ORDS_METADATA.ORDS_SCHEMAS}), or is one of the database's own accounts, which may never be.
 */
public class JDBCSchemaChecker {

    /**
     * @param administratorRoleName the role that the principal of an administrator account gets,
     *                              or {@code null} for none
     */
    public JDBCSchemaChecker(RoleBasedPrincipals principals, DataSourceTarget dataSource, String administratorRoleName) {
        this.principals = principals;
        this.dataSource = dataSource;
        this.administratorRoleName = administratorRoleName;
    }

    public SchemaStatus check() throws SQLException {
        String schema = dataSource.id().schema().toUpperCase(Locale.ROOT);
        SchemaStatus status = new SchemaStatus();
        status.prohibitedUser = PROHIBITED.contains(schema);
        if (status.prohibitedUser) {
            return status;
        }
        try (Connection connection = dataSource.pool().getConnection(); PreparedStatement ps = connection.prepareStatement(STATUS)) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                status.ordsEnabled = rs.next() && "ENABLED".equals(rs.getString(1));
            }
        }
        RoleBasedPrincipals.Builder principal = principals.builder(schema);
        if (administratorRoleName != null && ADMINISTRATORS.contains(schema)) {
            principal.add(administratorRoleName);
        }
        status.principal = principal.build();
        return status;
    }

    /**
     * The outcome of {@link JDBCSchemaChecker#check()}.
     */
    public static final class SchemaStatus {
        /**
         * True when the schema is one of the database's own accounts.
         */
        public boolean prohibitedUser;
        /**
         * True when the schema is enabled for REST access.
         */
        public boolean ordsEnabled;
        /**
         * The schema as a principal; null when it is prohibited.
         */
        public RoleBasedPrincipal principal;
    }

    private static final String STATUS = "SELECT STATUS FROM ORDS_METADATA.ORDS_SCHEMAS WHERE PARSING_SCHEMA = ?";
    private static final Set<String> PROHIBITED = Set.of("SYS", "SYSTEM", "ORDS_METADATA", "ORDS_PUBLIC_USER");
    private static final Set<String> ADMINISTRATORS = Set.of("ADMIN");
    private final RoleBasedPrincipals principals;
    private final DataSourceTarget dataSource;
    private final String administratorRoleName;
}
