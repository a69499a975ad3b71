-- The sample database, and the user SCOTT, who is not enabled for REST access.
RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/sample.sql';
CREATE USER IF NOT EXISTS SCOTT PASSWORD 'tiger';
CREATE SCHEMA IF NOT EXISTS SCOTT AUTHORIZATION SCOTT;
