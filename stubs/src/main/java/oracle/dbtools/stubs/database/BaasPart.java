package oracle.dbtools.stubs.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Oracle database stand-in: the backend-as-a-service metadata of the schemas, kept in
 * schema {@code BAAS_METADATA}. Projects, project roles, API keys and stored (encrypted) secrets
 * belong to a schema ({@code SCHEMA_NAME}); the views {@code USER_BAAS_*} show the rows of the
 * current schema. Tokens ({@code BAAS_TOKENS}) belong to a project.
 */
public final class BaasPart implements DatabasePart {

    @Override
    public List<String> dictionary() {
        List<String> sql = new ArrayList<>(List.of(
                "CREATE SCHEMA IF NOT EXISTS BAAS_METADATA",
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_PROJECTS (SCHEMA_NAME VARCHAR2(128), ID VARCHAR2(128),"
                        + " APP_CHECK NUMBER(1) DEFAULT 0 NOT NULL, IDCS_URL VARCHAR2(4000), IDCS_CLIENT_ID VARCHAR2(4000),"
                        + " IDCS_CLIENT_SECRET VARCHAR2(4000), PRIMARY KEY (SCHEMA_NAME, ID))",
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_PROJECT_ROLES (SCHEMA_NAME VARCHAR2(128), PROJECT_ID VARCHAR2(128),"
                        + " PRINCIPAL VARCHAR2(4000), ROLE VARCHAR2(32))",
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_API_KEYS (SCHEMA_NAME VARCHAR2(128), PROJECT_ID VARCHAR2(128),"
                        + " API_KEY VARCHAR2(4000))",
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_SECRETS (SCHEMA_NAME VARCHAR2(128), NAME VARCHAR2(128),"
                        + " SECRET CLOB, PRIMARY KEY (SCHEMA_NAME, NAME))",
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_TOKENS (TOKEN VARCHAR2(128) PRIMARY KEY, PROJECT_ID VARCHAR2(128),"
                        + " SUB VARCHAR2(4000), USER_ID VARCHAR2(4000), SCOPE VARCHAR2(4000), EXPIRES_AT TIMESTAMP)",
                "GRANT SELECT, INSERT ON BAAS_METADATA.BAAS_TOKENS TO PUBLIC"));
        for (String table : new String[] { "PROJECTS", "PROJECT_ROLES", "API_KEYS", "SECRETS" }) {
            sql.add("CREATE OR REPLACE VIEW BAAS_METADATA.USER_BAAS_" + table + " AS SELECT * FROM BAAS_METADATA.BAAS_"
                    + table + " WHERE SCHEMA_NAME = CURRENT_SCHEMA");
            sql.add("GRANT SELECT ON BAAS_METADATA.USER_BAAS_" + table + " TO PUBLIC");
        }
        return sql;
    }
}
