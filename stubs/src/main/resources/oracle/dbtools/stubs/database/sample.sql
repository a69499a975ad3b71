-- Sample data for the Oracle database stand-in (oracle.dbtools.stubs.database.StandInDriver), run once by the INIT setting of the sample pool:
-- an admin user; the schema HR, enabled for REST access under the alias hr, with a JWT profile whose keys
-- are those of the identity stand-in (oracle.dbtools.stubs.identity.IdentityServer, port 8181); and the
-- schema OPS (alias ops), with a JWT profile of audience ops-api whose tokens carry roles in the claim
-- roles, and its database API (/database/*) protected by the privilege ops.database.api of the role
-- SQL Administrator.
CREATE USER IF NOT EXISTS ADMIN PASSWORD 'admin' ADMIN;
CREATE USER IF NOT EXISTS HR PASSWORD 'hr';
CREATE SCHEMA IF NOT EXISTS HR AUTHORIZATION HR;
MERGE INTO ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN, STATUS) KEY (PARSING_SCHEMA) VALUES ('HR', 'hr', 'ENABLED');
MERGE INTO ORDS_METADATA.ORDS_JWT_PROFILES (SCHEMA_NAME, ISSUER, AUDIENCE, JWK_URL, ALLOWED_SKEW, ALLOWED_AGE, ROLE_CLAIM_NAME, AUTHORIZATION_SERVER_URL)
  KEY (SCHEMA_NAME) VALUES ('HR', 'http://127.0.0.1:8181', 'hr-api', 'http://127.0.0.1:8181/oauth2/v1/keys', 60, NULL, NULL, 'http://127.0.0.1:8181');
CREATE USER IF NOT EXISTS OPS PASSWORD 'ops';
CREATE SCHEMA IF NOT EXISTS OPS AUTHORIZATION OPS;
MERGE INTO ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN, STATUS) KEY (PARSING_SCHEMA) VALUES ('OPS', 'ops', 'ENABLED');
MERGE INTO ORDS_METADATA.ORDS_JWT_PROFILES (SCHEMA_NAME, ISSUER, AUDIENCE, JWK_URL, ALLOWED_SKEW, ALLOWED_AGE, ROLE_CLAIM_NAME, AUTHORIZATION_SERVER_URL)
  KEY (SCHEMA_NAME) VALUES ('OPS', 'http://127.0.0.1:8181', 'ops-api', 'http://127.0.0.1:8181/oauth2/v1/keys', 60, NULL, 'roles', 'http://127.0.0.1:8181');
MERGE INTO ORDS_METADATA.ORDS_PRIVILEGE_MAPPINGS (SCHEMA_NAME, NAME, PATTERN) KEY (SCHEMA_NAME, NAME) VALUES ('OPS', 'ops.database.api', '/database/*');
MERGE INTO ORDS_METADATA.ORDS_PRIVILEGE_ROLES (SCHEMA_NAME, PRIVILEGE_NAME, ROLE_NAME) KEY (SCHEMA_NAME, PRIVILEGE_NAME) VALUES ('OPS', 'ops.database.api', 'SQL Administrator');
-- The database is a container database; the schema of the common user C##DBA works in its root (alias cdb).
UPDATE DBAPI_DICT.V_DATABASE SET CDB = 'YES';
CREATE SCHEMA IF NOT EXISTS "C##DBA";
MERGE INTO ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN, STATUS) KEY (PARSING_SCHEMA) VALUES ('C##DBA', 'cdb', 'ENABLED');
RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/baas-sample.sql';
