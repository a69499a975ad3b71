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
                "CREATE SCHEMA IF NOT EXISTS BAAS_METADATA", //$NON-NLS-1$
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_PROJECTS (SCHEMA_NAME VARCHAR2(128), ID VARCHAR2(128)," //$NON-NLS-1$
                        + " APP_CHECK NUMBER(1) DEFAULT 0 NOT NULL, IDCS_URL VARCHAR2(4000), IDCS_CLIENT_ID VARCHAR2(4000)," //$NON-NLS-1$
                        + " IDCS_CLIENT_SECRET VARCHAR2(4000), PRIMARY KEY (SCHEMA_NAME, ID))", //$NON-NLS-1$
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_PROJECT_ROLES (SCHEMA_NAME VARCHAR2(128), PROJECT_ID VARCHAR2(128)," //$NON-NLS-1$
                        + " PRINCIPAL VARCHAR2(4000), ROLE VARCHAR2(32))", //$NON-NLS-1$
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_API_KEYS (SCHEMA_NAME VARCHAR2(128), PROJECT_ID VARCHAR2(128)," //$NON-NLS-1$
                        + " API_KEY VARCHAR2(4000))", //$NON-NLS-1$
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_SECRETS (SCHEMA_NAME VARCHAR2(128), NAME VARCHAR2(128)," //$NON-NLS-1$
                        + " SECRET CLOB, PRIMARY KEY (SCHEMA_NAME, NAME))", //$NON-NLS-1$
                "CREATE TABLE IF NOT EXISTS BAAS_METADATA.BAAS_TOKENS (TOKEN VARCHAR2(128) PRIMARY KEY, PROJECT_ID VARCHAR2(128)," //$NON-NLS-1$
                        + " SUB VARCHAR2(4000), USER_ID VARCHAR2(4000), SCOPE VARCHAR2(4000), EXPIRES_AT TIMESTAMP)", //$NON-NLS-1$
                "GRANT SELECT, INSERT ON BAAS_METADATA.BAAS_TOKENS TO PUBLIC")); //$NON-NLS-1$
        for (String table : new String[] { "PROJECTS", "PROJECT_ROLES", "API_KEYS", "SECRETS" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            sql.add("CREATE OR REPLACE VIEW BAAS_METADATA.USER_BAAS_" + table + " AS SELECT * FROM BAAS_METADATA.BAAS_" //$NON-NLS-1$ //$NON-NLS-2$
                    + table + " WHERE SCHEMA_NAME = CURRENT_SCHEMA"); //$NON-NLS-1$
            sql.add("GRANT SELECT ON BAAS_METADATA.USER_BAAS_" + table + " TO PUBLIC"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sql;
    }
}
