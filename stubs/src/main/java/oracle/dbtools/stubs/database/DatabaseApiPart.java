package oracle.dbtools.stubs.database;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

/**
 * Part of the Oracle database stand-in for the database API: stands in for Data Pump
 * ({@code DBMS_DATAPUMP} blocks and {@code USER_DATAPUMP_JOBS}), directories and credentials
 * ({@code ALL_DIRECTORIES}, {@code USER_CREDENTIALS}), users ({@code CREATE USER}/{@code DROP USER}
 * blocks, {@code GRANT}, {@code ALL_USERS}, {@code DBA_SYS_PRIVS}), pluggable databases
 * ({@code CREATE PLUGGABLE DATABASE}, {@code ALTER PLUGGABLE DATABASE ... OPEN}, {@code DBA_PDBS}),
 * the provisioning of tenants in a container database ({@code pod_cdb_admin.provision_tenant},
 * listed in {@code ALL_PROCEDURES} there)
 * and the container a session works in, {@code sys_context('USERENV', 'CON_NAME')}: the root
 * {@code CDB$ROOT} for a session in the schema of a common user ({@code C##...}) when the database
 * is a container database ({@code UPDATE DBAPI_DICT.V_DATABASE SET CDB = 'YES'} in its set-up),
 * else the database's name. {@code [sys.]dbms_assert.simple_sql_name(x)} in SQL checks a simple
 * SQL name (ORA-44003). Jobs and credentials belong to the session's current schema.
 * <p>
 * A Data Pump job is recorded as completed when it starts; an export writes its dump file into its
 * directory, and an import needs one (ORA-31640).
 */
public final class DatabaseApiPart implements DatabasePart {

    @Override
    public List<String> dictionary() {
        return List.of(
                "CREATE SCHEMA IF NOT EXISTS DBAPI_DICT",
                "CREATE ALIAS IF NOT EXISTS DBAPI_DICT.SIMPLE_SQL_NAME FOR '" + DatabaseApiPart.class.getName() + ".simpleSqlName'",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.V_DATABASE (NAME VARCHAR2(128), CDB VARCHAR2(3))",
                "INSERT INTO DBAPI_DICT.V_DATABASE SELECT 'STANDIN', 'NO' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DBAPI_DICT.V_DATABASE)",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.DIRECTORIES (DIRECTORY_NAME VARCHAR2(128) PRIMARY KEY, DIRECTORY_PATH VARCHAR2(4000))",
                "MERGE INTO DBAPI_DICT.DIRECTORIES KEY (DIRECTORY_NAME) VALUES ('DATA_PUMP_DIR', '/datapump')",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.FILES (DIRECTORY_NAME VARCHAR2(128), FILE_NAME VARCHAR2(4000), PRIMARY KEY (DIRECTORY_NAME, FILE_NAME))",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.CREDENTIALS (OWNER VARCHAR2(128), CREDENTIAL_NAME VARCHAR2(128), USERNAME VARCHAR2(128), ENABLED VARCHAR2(5))",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.DATAPUMP_JOBS (OWNER_NAME VARCHAR2(128), JOB_NAME VARCHAR2(128), OPERATION VARCHAR2(30),"
                        + " JOB_MODE VARCHAR2(30), STATE VARCHAR2(30), DEGREE NUMBER, ATTACHED_SESSIONS NUMBER, DATAPUMP_SESSIONS NUMBER,"
                        + " PRIMARY KEY (OWNER_NAME, JOB_NAME))",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.SYS_PRIVS (GRANTEE VARCHAR2(128), PRIVILEGE VARCHAR2(128))",
                "CREATE TABLE IF NOT EXISTS DBAPI_DICT.PDBS (PDB_NAME VARCHAR2(128) PRIMARY KEY, STATUS VARCHAR2(30), SOURCE_PDB VARCHAR2(128))",
                "MERGE INTO DBAPI_DICT.PDBS KEY (PDB_NAME) VALUES ('PDB$SEED', 'NORMAL', NULL)",
                "CREATE OR REPLACE VIEW DBAPI_DICT.USER_DATAPUMP_JOBS AS SELECT JOB_NAME, OPERATION, JOB_MODE, STATE, DEGREE,"
                        + " ATTACHED_SESSIONS, DATAPUMP_SESSIONS FROM DBAPI_DICT.DATAPUMP_JOBS WHERE OWNER_NAME = CURRENT_SCHEMA",
                "CREATE OR REPLACE VIEW DBAPI_DICT.ALL_DIRECTORIES AS SELECT 'SYS' AS OWNER, DIRECTORY_NAME, DIRECTORY_PATH FROM DBAPI_DICT.DIRECTORIES",
                "CREATE OR REPLACE VIEW DBAPI_DICT.USER_CREDENTIALS AS SELECT CREDENTIAL_NAME, USERNAME, ENABLED FROM DBAPI_DICT.CREDENTIALS"
                        + " WHERE OWNER = CURRENT_SCHEMA",
                "CREATE OR REPLACE VIEW DBAPI_DICT.ALL_USERS AS SELECT USER_NAME AS USERNAME FROM INFORMATION_SCHEMA.USERS",
                "CREATE OR REPLACE VIEW DBAPI_DICT.DBA_SYS_PRIVS AS SELECT GRANTEE, PRIVILEGE FROM DBAPI_DICT.SYS_PRIVS",
                "CREATE OR REPLACE VIEW DBAPI_DICT.CONTAINER AS SELECT CASE WHEN CDB = 'YES' AND CURRENT_SCHEMA LIKE 'C##%'"
                        + " THEN 'CDB$ROOT' ELSE NAME END AS CON_NAME FROM DBAPI_DICT.V_DATABASE",
                "CREATE OR REPLACE VIEW DBAPI_DICT.DBA_PDBS AS SELECT PDB_NAME, STATUS FROM DBAPI_DICT.PDBS",
                "CREATE OR REPLACE VIEW DBAPI_DICT.ALL_PROCEDURES AS SELECT 'POD_CDB_ADMIN' AS OBJECT_NAME, 'PROVISION_TENANT' AS PROCEDURE_NAME,"
                        + " 'PACKAGE' AS OBJECT_TYPE FROM DBAPI_DICT.V_DATABASE WHERE CDB = 'YES'",
                "GRANT SELECT ON DBAPI_DICT.USER_DATAPUMP_JOBS, DBAPI_DICT.ALL_DIRECTORIES, DBAPI_DICT.USER_CREDENTIALS,"
                        + " DBAPI_DICT.ALL_USERS, DBAPI_DICT.CONTAINER TO PUBLIC");
    }

    @Override
    public String rewrite(String sql) {
        sql = ASSERT_NAME.matcher(sql).replaceAll("DBAPI_DICT.SIMPLE_SQL_NAME(");
        sql = VIEWS.matcher(sql).replaceAll("DBAPI_DICT.$1");
        return CON_NAME.matcher(sql).replaceAll("(SELECT CON_NAME FROM DBAPI_DICT.CONTAINER)");
    }

    @Override
    public PlsqlBlock block(String plsql) {
        if (CREATE_USER.matcher(plsql).find()) {
            return DatabaseApiPart::createUser;
        }
        if (DROP_USER.matcher(plsql).find()) {
            return DatabaseApiPart::dropUser;
        }
        if (CREATE_PDB.matcher(plsql).find()) {
            return DatabaseApiPart::createPluggableDatabase;
        }
        if (PROVISION_TENANT.matcher(plsql).find()) {
            return DatabaseApiPart::provisionTenant;
        }
        if (DATAPUMP.matcher(plsql).find()) {
            return DatabaseApiPart::startDataPumpJob;
        }
        if (IMMEDIATE_BLOCK.matcher(plsql).matches()) {
            return DatabaseApiPart::executeImmediate;
        }
        return null;
    }

    /**
     * {@code dbms_assert.simple_sql_name}: the name when it is a simple SQL name, else ORA-44003.
     */
    public static String simpleSqlName(String name) throws SQLException {
        // Only unquoted names of letters, digits, _, $ and # pass in this stub; a double-quoted
        // name or one with surrounding spaces fails with ORA-44003, whereas Oracle's
        // dbms_assert.simple_sql_name accepts both.
        if (name == null || !SIMPLE_NAME.matcher(name).matches()) {
            throw PlsqlCall.error(44003, "invalid SQL name");
        }
        return name;
    }

    private static void createUser(PlsqlCall call) throws SQLException {
        String user = name(call.string(1), 44004);
        try (PreparedStatement ps = call.connection().prepareStatement("CREATE USER \"" + user + "\" PASSWORD ?")) {
            ps.setString(1, call.string(2));
            ps.execute();
        }
        execute(call.connection(), "CREATE SCHEMA IF NOT EXISTS \"" + user + "\" AUTHORIZATION \"" + user + "\"");
    }

    private static void dropUser(PlsqlCall call) throws SQLException {
        String user = name(call.string(1), 44004);
        // Whatever follows the user name in the block is not read: the user's schema and every
        // object in it are always dropped, which Oracle's DROP USER does only with CASCADE and
        // otherwise refuses with ORA-01922 while the user owns objects.
        execute(call.connection(), "DROP SCHEMA IF EXISTS \"" + user + "\" CASCADE");
        execute(call.connection(), "DROP USER \"" + user + "\"");
        update(call.connection(), "DELETE FROM DBAPI_DICT.SYS_PRIVS WHERE GRANTEE = ?", user);
    }

    private static void createPluggableDatabase(PlsqlCall call) throws SQLException {
        boolean clone = CLONE.matcher(call.text()).find();
        // The new pluggable database gets status MOUNTED here, while Oracle's DBA_PDBS shows NEW
        // for a database never opened since it was created.
        createPluggableDatabase(call.connection(), name(call.string(1), 44003), clone ? name(call.string(2), 44003) : null, clone, "MOUNTED");
    }

    private static void createPluggableDatabase(Connection connection, String pdb, String source, boolean localSource, String status)
            throws SQLException {
        if (exists(connection, "SELECT 1 FROM DBAPI_DICT.PDBS WHERE PDB_NAME = ?", pdb)) {
            throw PlsqlCall.error(65012, "Pluggable database " + pdb + " already exists.");
        }
        if (localSource && !exists(connection, "SELECT 1 FROM DBAPI_DICT.PDBS WHERE PDB_NAME = ?", source)) {
            throw PlsqlCall.error(65011, "Pluggable database " + source + " does not exist.");
        }
        update(connection, "INSERT INTO DBAPI_DICT.PDBS VALUES (?, ?, ?)", pdb, status, source);
    }

    /**
     * {@code pod_cdb_admin.provision_tenant(tenant, pdb, source pdb, link user, link password, link
     * connection, max size, cpu count, properties, status OUT)}: the tenant's pluggable database,
     * cloned from the source (a local one unless a link connection is given) and open. The status
     * is a JSON CLOB whose {@code return_code} is 0, or the Oracle error code with its message.
     */
    private static void provisionTenant(PlsqlCall call) throws SQLException {
        JsonObjectBuilder status = Json.createObjectBuilder();
        try {
            createPluggableDatabase(call.connection(), name(call.string(2), 44003), name(call.string(3), 44003), call.in(6) == null, "NORMAL");
            status.add("return_code", 0);
        } catch (SQLException e) {
            status.add("return_code", e.getErrorCode()).add("message", e.getMessage());
        }
        call.out(10, new SerialClob(status.build().toString().toCharArray()));
    }

    private static void startDataPumpJob(PlsqlCall call) throws SQLException {
        String text = call.text();
        Matcher open = DATAPUMP_OPEN.matcher(text);
        if (!open.find()) {
            throw PlsqlCall.error(39001, "invalid argument value");
        }
        Connection connection = call.connection();
        String operation = open.group(1).toUpperCase(Locale.ROOT);
        String owner = connection.getSchema();
        if (exists(connection, "SELECT 1 FROM DBAPI_DICT.DATAPUMP_JOBS WHERE OWNER_NAME = ? AND JOB_NAME = ?", owner, open.group(3))) {
            throw PlsqlCall.error(31634, "job already exists");
        }
        Matcher file = DATAPUMP_FILE.matcher(text);
        while (file.find()) {
            // %U always becomes 01, so each file name stands for one file, whereas Oracle's Data
            // Pump expands %U to 01, 02 and onwards as it needs more files.
            String name = file.group(1).replace("''", "'").replace("%U", "01");
            String directory = file.group(2).toUpperCase(Locale.ROOT);
            boolean credential = "5".equals(file.group(3));
            if (credential ? !exists(connection, "SELECT 1 FROM DBAPI_DICT.CREDENTIALS WHERE OWNER = ? AND CREDENTIAL_NAME = ?", owner, directory)
                    : !exists(connection, "SELECT 1 FROM DBAPI_DICT.DIRECTORIES WHERE DIRECTORY_NAME = ?", directory)) {
                throw PlsqlCall.error(39070, "Unable to open the file " + name);
            }
            boolean dumpFile = !"3".equals(file.group(3));
            if (dumpFile && "IMPORT".equals(operation)
                    && !exists(connection, "SELECT 1 FROM DBAPI_DICT.FILES WHERE DIRECTORY_NAME = ? AND FILE_NAME = ?", directory, name)) {
                throw PlsqlCall.error(31640, "unable to open dump file \"" + name + "\" for read");
            }
            // An export only records the file name, and an import loads nothing; no rows move,
            // unlike Oracle's Data Pump.
            if (dumpFile && "EXPORT".equals(operation)) {
                update(connection, "MERGE INTO DBAPI_DICT.FILES KEY (DIRECTORY_NAME, FILE_NAME) VALUES (?, ?)", directory, name);
            }
        }
        Matcher parallel = DATAPUMP_PARALLEL.matcher(text);
        String degree = parallel.find() ? parallel.group(1) : "1";
        // The job is stored as COMPLETED as soon as the block runs, and DBMS_DATAPUMP.START_JOB is
        // never looked for, while an Oracle job only runs after START_JOB and is listed as
        // executing meanwhile.
        update(connection, "INSERT INTO DBAPI_DICT.DATAPUMP_JOBS VALUES (?, ?, ?, ?, 'COMPLETED', ?, 0, 0)",
                owner, open.group(3), operation, open.group(2).toUpperCase(Locale.ROOT), degree);
    }

    private static void executeImmediate(PlsqlCall call) throws SQLException {
        Matcher statement = IMMEDIATE.matcher(call.text());
        while (statement.find()) {
            String sql = statement.group(1).replace("''", "'").trim();
            Matcher grant = GRANT.matcher(sql);
            Matcher open = OPEN_PDB.matcher(sql);
            if (grant.matches()) {
                grant(call.connection(), grant.group(1), name(grant.group(2), 44004));
            } else if (open.matches()) {
                if (update(call.connection(), "UPDATE DBAPI_DICT.PDBS SET STATUS = 'NORMAL' WHERE PDB_NAME = ?", name(open.group(1), 44003)) == 0) {
                    throw PlsqlCall.error(65011, "Pluggable database " + open.group(1) + " does not exist.");
                }
            } else {
                execute(call.connection(), sql);
            }
        }
    }

    private static void grant(Connection connection, String privileges, String grantee) throws SQLException {
        if (!exists(connection, "SELECT 1 FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = ?", grantee)) {
            throw PlsqlCall.error(1917, "user or role '" + grantee + "' does not exist");
        }
        for (String privilege : privileges.split(",")) {
            String name = privilege.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
            // Only the listed privileges and roles are known here; another valid Oracle system
            // privilege such as CREATE ANY TABLE fails with ORA-00990.
            if (!SYSTEM_PRIVILEGES.contains(name) && !ROLES.contains(name)) {
                throw name.contains(" ") ? PlsqlCall.error(990, "missing or invalid privilege")
                        : PlsqlCall.error(1919, "role '" + name + "' does not exist");
            }
            // Roles go into the same table as system privileges, so DBA_SYS_PRIVS lists them,
            // whereas Oracle shows granted roles in DBA_ROLE_PRIVS; granting the same privilege
            // twice adds a second row where Oracle keeps one.
            update(connection, "INSERT INTO DBAPI_DICT.SYS_PRIVS VALUES (?, ?)", grantee, name);
        }
    }

    private static String name(String name, int code) throws SQLException {
        if (name == null || !SIMPLE_NAME.matcher(name).matches()) {
            throw PlsqlCall.error(code, "invalid SQL name");
        }
        return name.toUpperCase(Locale.ROOT);
    }

    private static boolean exists(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, values); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }

    private static int update(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, values)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, String... values) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}");
    private static final Pattern ASSERT_NAME = Pattern.compile("(?i)\\b(?:sys\\.)?dbms_assert\\.simple_sql_name\\s*\\(");
    private static final Pattern VIEWS = Pattern.compile(
            "(?i)(?<![.\\w])(user_datapump_jobs|all_directories|user_credentials|all_users|dba_pdbs|dba_sys_privs|all_procedures)\\b");
    private static final Pattern CON_NAME = Pattern.compile("(?i)\\bsys_context\\s*\\(\\s*'USERENV'\\s*,\\s*'CON_NAME'\\s*\\)");
    private static final Pattern CREATE_USER = Pattern.compile("(?is)^\\s*BEGIN\\s+EXECUTE\\s+IMMEDIATE\\s+'CREATE USER '\\s*\\|\\|");
    private static final Pattern DROP_USER = Pattern.compile("(?is)^\\s*BEGIN\\s+EXECUTE\\s+IMMEDIATE\\s+'DROP USER '\\s*\\|\\|");
    private static final Pattern CREATE_PDB = Pattern.compile("(?is)^\\s*BEGIN\\s+EXECUTE\\s+IMMEDIATE\\s+'CREATE PLUGGABLE DATABASE '\\s*\\|\\|");
    private static final Pattern CLONE = Pattern.compile("(?i)\\|\\|\\s*' FROM '\\s*\\|\\|");
    private static final Pattern PROVISION_TENANT = Pattern.compile("(?i)\\bpod_cdb_admin\\.provision_tenant\\s*\\(");
    private static final Pattern DATAPUMP = Pattern.compile("(?i)\\bDBMS_DATAPUMP\\.OPEN\\s*\\(");
    private static final Pattern DATAPUMP_OPEN = Pattern.compile(
            "(?i)DBMS_DATAPUMP\\.OPEN\\s*\\(\\s*operation\\s*=>\\s*'(\\w+)'\\s*,\\s*job_mode\\s*=>\\s*'(\\w+)'\\s*,\\s*job_name\\s*=>\\s*'(\\w+)'");
    private static final Pattern DATAPUMP_FILE = Pattern.compile(
            "(?i)DBMS_DATAPUMP\\.ADD_FILE\\s*\\([^;]*?filename\\s*=>\\s*'((?:[^']|'')*)'\\s*,\\s*directory\\s*=>\\s*'(\\w+)'\\s*,\\s*filetype\\s*=>\\s*(\\d)");
    private static final Pattern DATAPUMP_PARALLEL = Pattern.compile("(?i)DBMS_DATAPUMP\\.SET_PARALLEL\\s*\\([^;]*degree\\s*=>\\s*(\\d+)");
    private static final Pattern IMMEDIATE_BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+(?:EXECUTE\\s+IMMEDIATE\\s+'(?:[^']|'')*'\\s*;\\s*)+END\\s*;\\s*");
    private static final Pattern IMMEDIATE = Pattern.compile("(?is)EXECUTE\\s+IMMEDIATE\\s+'((?:[^']|'')*)'\\s*;");
    private static final Pattern GRANT = Pattern.compile("(?is)GRANT\\s+(.+?)\\s+TO\\s+(\\S+)");
    private static final Pattern OPEN_PDB = Pattern.compile("(?is)ALTER\\s+PLUGGABLE\\s+DATABASE\\s+(\\S+)\\s+OPEN");
    private static final Set<String> SYSTEM_PRIVILEGES = Set.of("CREATE SESSION", "CREATE TABLE", "CREATE VIEW",
            "CREATE SEQUENCE", "CREATE PROCEDURE", "CREATE TRIGGER", "CREATE TYPE", "CREATE SYNONYM",
            "CREATE MATERIALIZED VIEW", "CREATE JOB", "UNLIMITED TABLESPACE");
    private static final Set<String> ROLES = Set.of("CONNECT", "RESOURCE", "DBA", "PDB_DBA", "SODA_APP");
}
