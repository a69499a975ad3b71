-- Sample BAAS data for the database stand-in, run by sample.sql: project demo of schema HR, whose end users sign in
-- to the IDCS domain of the identity stand-in on port 8181 (http://127.0.0.1:8181/idcs), its API key, the stored
-- IDCS admin credentials (encrypted with the sample baas.secrets.key), a panel token of a developer, and a table
-- for realtime queries.
MERGE INTO BAAS_METADATA.BAAS_PROJECTS (SCHEMA_NAME, ID, IDCS_URL, IDCS_CLIENT_ID, IDCS_CLIENT_SECRET)
  KEY (SCHEMA_NAME, ID) VALUES ('HR', 'demo', 'http://127.0.0.1:8181/idcs', 'demo-app', 'sample');
MERGE INTO BAAS_METADATA.BAAS_API_KEYS (SCHEMA_NAME, PROJECT_ID, API_KEY) KEY (SCHEMA_NAME, PROJECT_ID) VALUES ('HR', 'demo', 'demo-key');
MERGE INTO BAAS_METADATA.BAAS_SECRETS (SCHEMA_NAME, NAME, SECRET) KEY (SCHEMA_NAME, NAME) VALUES ('HR', 'idcs',
  'k+ASl80Kuc7bGnSQhp9OzGBy+E7vhiJvYzoHOZfaAwqYk/P6xjfkRCgjUL1a88OhihGXSNcsvzkvvD7rT9fybeV5K6KHRPdWV52lHz+VlI9OCZrZ68EnYUTKpducfJKf');
MERGE INTO BAAS_METADATA.BAAS_PROJECT_ROLES (SCHEMA_NAME, PROJECT_ID, PRINCIPAL, ROLE) KEY (SCHEMA_NAME, PROJECT_ID, PRINCIPAL)
  VALUES ('HR', 'demo', 'developer', 'DEVELOPER');
MERGE INTO BAAS_METADATA.BAAS_TOKENS (TOKEN, PROJECT_ID, SUB, SCOPE, EXPIRES_AT) KEY (TOKEN)
  VALUES ('demo-developer-token', 'demo', 'developer', 'baas-panel', TIMESTAMP '2099-01-01 00:00:00');
CREATE TABLE IF NOT EXISTS HR.TODOS (ID NUMBER PRIMARY KEY, TITLE VARCHAR2(100));
