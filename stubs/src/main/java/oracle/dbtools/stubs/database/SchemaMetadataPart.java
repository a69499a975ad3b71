package oracle.dbtools.stubs.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Oracle database stand-in: the REST-enabled schemas with their URL aliases
 * ({@code ORDS_METADATA.ORDS_SCHEMAS}), the schemas' JWT profiles with the view
 * {@code ORDS_METADATA.USER_ORDS_JWT_PROFILE} (the row of the current schema), the schemas'
 * settings with the view {@code ORDS_METADATA.USER_ORDS_PROPERTIES}, the schemas' privileges with
 * the views {@code USER_ORDS_PRIVILEGE_MAPPINGS} (patterns) and {@code USER_ORDS_PRIVILEGE_ROLES}, and the
 * {@code dbms_utility.name_resolve} block, which fails with ORA-06564 for an object that does not
 * exist.
 */
public final class SchemaMetadataPart implements DatabasePart {
    private static final Pattern NAME_RESOLVE = Pattern
            .compile("(?is)^\\s*DECLARE\\b.*\\bBEGIN\\s+dbms_utility\\.name_resolve\\s*\\(\\s*'([^']*)'.*");

    @Override
    public List<String> dictionary() {
        return List.of(
                "CREATE SCHEMA IF NOT EXISTS ORDS_METADATA",
                "CREATE TABLE IF NOT EXISTS ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA VARCHAR2(128) PRIMARY KEY,"
                        + " PATTERN VARCHAR2(128) NOT NULL UNIQUE, STATUS VARCHAR2(16) DEFAULT 'ENABLED' NOT NULL)",
                "CREATE TABLE IF NOT EXISTS ORDS_METADATA.ORDS_JWT_PROFILES (SCHEMA_NAME VARCHAR2(128) PRIMARY KEY,"
                        + " ISSUER VARCHAR2(4000), AUDIENCE VARCHAR2(4000), JWK_URL VARCHAR2(4000), ALLOWED_SKEW NUMBER,"
                        + " ALLOWED_AGE NUMBER, ROLE_CLAIM_NAME VARCHAR2(4000), AUTHORIZATION_SERVER_URL VARCHAR2(4000))",
                "CREATE OR REPLACE VIEW ORDS_METADATA.USER_ORDS_JWT_PROFILE AS SELECT ISSUER, AUDIENCE, JWK_URL,"
                        + " ALLOWED_SKEW, ALLOWED_AGE, ROLE_CLAIM_NAME, AUTHORIZATION_SERVER_URL"
                        + " FROM ORDS_METADATA.ORDS_JWT_PROFILES WHERE SCHEMA_NAME = CURRENT_SCHEMA",
                "CREATE TABLE IF NOT EXISTS ORDS_METADATA.ORDS_PROPERTIES (SCHEMA_NAME VARCHAR2(128) NOT NULL,"
                        + " PROPERTY_NAME VARCHAR2(256) NOT NULL, PROPERTY_VALUE VARCHAR2(4000),"
                        + " PRIMARY KEY (SCHEMA_NAME, PROPERTY_NAME))",
                "CREATE OR REPLACE VIEW ORDS_METADATA.USER_ORDS_PROPERTIES AS SELECT PROPERTY_NAME, PROPERTY_VALUE"
                        + " FROM ORDS_METADATA.ORDS_PROPERTIES WHERE SCHEMA_NAME = CURRENT_SCHEMA",
                "CREATE TABLE IF NOT EXISTS ORDS_METADATA.ORDS_PRIVILEGE_MAPPINGS (SCHEMA_NAME VARCHAR2(128) NOT NULL,"
                        + " NAME VARCHAR2(256) NOT NULL, PATTERN VARCHAR2(4000) NOT NULL)",
                "CREATE OR REPLACE VIEW ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS AS SELECT NAME, PATTERN"
                        + " FROM ORDS_METADATA.ORDS_PRIVILEGE_MAPPINGS WHERE SCHEMA_NAME = CURRENT_SCHEMA",
                "CREATE TABLE IF NOT EXISTS ORDS_METADATA.ORDS_PRIVILEGE_ROLES (SCHEMA_NAME VARCHAR2(128) NOT NULL,"
                        + " PRIVILEGE_NAME VARCHAR2(256) NOT NULL, ROLE_NAME VARCHAR2(256) NOT NULL)",
                "CREATE OR REPLACE VIEW ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES AS SELECT PRIVILEGE_NAME, ROLE_NAME"
                        + " FROM ORDS_METADATA.ORDS_PRIVILEGE_ROLES WHERE SCHEMA_NAME = CURRENT_SCHEMA",
                "GRANT SELECT ON ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS TO PUBLIC",
                "GRANT SELECT ON ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES TO PUBLIC",
                "GRANT SELECT ON ORDS_METADATA.USER_ORDS_JWT_PROFILE TO PUBLIC",
                "GRANT SELECT ON ORDS_METADATA.USER_ORDS_PROPERTIES TO PUBLIC",
                "GRANT SELECT ON ORDS_METADATA.ORDS_SCHEMAS TO PUBLIC");
    }

    @Override
    public PlsqlBlock block(String plsql) {
        Matcher matcher = NAME_RESOLVE.matcher(plsql);
        if (!matcher.matches()) {
            return null;
        }
        // The whole name is upper-cased, quoted parts included, where Oracle keeps the case of a
        // double-quoted name; a name given as a bind rather than a literal is not matched.
        String name = matcher.group(1).toUpperCase(Locale.ROOT);
        return call -> {
            int dot = name.indexOf('.');
            String schema = dot < 0 ? call.connection().getSchema() : name.substring(0, dot);
            try (PreparedStatement ps = call.connection().prepareStatement(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
                ps.setString(1, schema);
                ps.setString(2, name.substring(dot + 1));
                try (ResultSet rs = ps.executeQuery()) {
                    // Only tables and views resolve, and none of name_resolve's OUT parameters is
                    // set, while Oracle's dbms_utility.name_resolve also resolves procedures,
                    // packages and synonyms, depending on its context, and returns the schema,
                    // parts and object type.
                    if (!rs.next() || rs.getInt(1) == 0) {
                        throw PlsqlCall.error(6564, "object " + name + " does not exist");
                    }
                }
            }
        };
    }
}
