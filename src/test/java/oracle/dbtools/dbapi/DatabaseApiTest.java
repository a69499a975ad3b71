package oracle.dbtools.dbapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.standalone.StandaloneLauncher;

/**
 * J27 to J29 over HTTP through the launcher, on the sample database of the stand-in: Data Pump
 * jobs of the schema HR, and the Open Service Broker of HR (users) and of the root container
 * (schema C##DBA, alias cdb: pluggable databases).
 */
class DatabaseApiTest {

    @TempDir
    static Path folder;
    static StandaloneLauncher db;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Path pools = Files.createDirectories(folder.resolve("pools"));
        Files.writeString(folder.resolve("settings.properties"), "database.api.enabled=true\n");
        Files.writeString(pools.resolve("default.properties"), "db.url=jdbc:standin:mem:dbapi;INIT=RUNSCRIPT FROM "
                + "'classpath:/oracle/dbtools/stubs/database/sample.sql'\ndb.username=ORDS_PUBLIC_USER\ndb.password=sample\n");
        db = StandaloneLauncher.start(folder, 0);
    }

    @AfterAll
    static void stop() {
        db.close();
    }

    @Test
    void dataPumpJobs() throws Exception {
        HttpResponse<String> export = send(db, "POST", "/hr/database/datapump/export", "{}");
        assertEquals(201, export.statusCode(), export.body());
        String job = export.headers().firstValue("X-Internal-Forward").orElseThrow();
        assertTrue(job.matches(".*/ords/hr/database/datapump/jobs/HR,DATAPUMP_REST_EXPORT_\\d{14}/"), job);
        assertEquals(201, send(db, "POST", "/cdb/database/datapump/export", "{}").statusCode());

        nextSecond();
        assertEquals(201, send(db, "POST", "/hr/database/datapump/jobs/",
                "{\"operation\":\"EXPORT\",\"job_mode\":\"SCHEMA\",\"filter\":\"HR\",\"file_name\":\"HR.DMP\",\"threads\":2}").statusCode());
        nextSecond();
        HttpResponse<String> imported = send(db, "POST", "/hr/database/datapump/import",
                "{\"file_name\":\"HR.DMP\",\"remap_schemas\":[{\"source\":\"HR\",\"target\":\"HR2\"}]}");
        assertEquals(201, imported.statusCode(), imported.body());

        String jobs = send(db, "GET", "/hr/database/datapump/jobs/", null).body();
        assertTrue(jobs.contains("\"job_name\":\"" + job.replaceAll(".*,(.*)/", "$1") + "\",\"operation\":\"EXPORT\",\"job_mode\":\"SCHEMA\""), jobs);
        assertTrue(jobs.contains("\"operation\":\"EXPORT\",\"job_mode\":\"SCHEMA\",\"state\":\"COMPLETED\",\"degree\":2"), jobs);
        assertTrue(jobs.contains("\"operation\":\"IMPORT\""), jobs);
        assertTrue(jobs.endsWith("\"count\":3}"), jobs);
    }

    @Test
    void dataPumpRefusals() throws Exception {
        // a dump file that no export wrote: the database refuses the job
        HttpResponse<String> missing = send(db, "POST", "/hr/database/datapump/import", "{\"file_name\":\"NONE.DMP\"}");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("The Data Pump job could not be started"), missing.body());
        // a body that is not JSON is refused rather than run as a default job
        assertEquals(400, send(db, "POST", "/hr/database/datapump/export", "{\"job_mode\":").statusCode());
        assertEquals(400, send(db, "POST", "/hr/database/datapump/export", "{\"job_mode\":\"TABLE\"}").statusCode());
        assertEquals(400, send(db, "POST", "/hr/database/datapump/export", "{\"datapump_dir\":\"NO_DIR\"}").statusCode());
        assertEquals(400, send(db, "POST", "/hr/database/datapump/jobs/", "{\"operation\":\"COPY\"}").statusCode());
    }

    @Test
    void provisionsUser() throws Exception {
        String catalog = send(db, "GET", "/hr/openservicebroker/v2/catalog", null).body();
        String plan = catalog.replaceAll("(?s).*\"id\": \"(c03a85a4-dc35-c8ef-971e-[0-9a-f]{12})\".*", "$1");
        assertTrue(plan.startsWith("c03a85a4-dc35-c8ef-971e-"), catalog);

        String body = "{\"plan_id\":\"" + plan + "\",\"parameters\":{\"user\":\"alice\",\"password\":\"Secret1\",\"grants\":[\"CREATE SESSION\",\"CONNECT\"]}}";
        HttpResponse<String> created = send(db, "PUT", "/hr/openservicebroker/v2/service_instances/1", body);
        assertEquals(201, created.statusCode(), created.body());
        assertEquals("{\"state\":\"succeeded\",\"description\":\"Created user alice\"}", created.body());
        assertEquals(1, count("dbapi", "select count(*) from dbapi_dict.dba_sys_privs where grantee = 'ALICE' and privilege = 'CONNECT'"));

        HttpResponse<String> again = send(db, "PUT", "/hr/openservicebroker/v2/service_instances/2", body);
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("parameters.user is not valid: alice already exists"), again.body());

        // a grant the database refuses: 400, and the user created for it is dropped again
        HttpResponse<String> badGrant = send(db, "PUT", "/hr/openservicebroker/v2/service_instances/3",
                body.replace("alice", "bob").replace("CONNECT", "NO_SUCH_ROLE"));
        assertEquals(400, badGrant.statusCode());
        assertTrue(badGrant.body().contains("parameters.grants"), badGrant.body());
        assertEquals(0, count("dbapi", "select count(*) from information_schema.users where user_name = 'BOB'"));
        assertEquals(400, send(db, "PUT", "/hr/openservicebroker/v2/service_instances/4", "{\"plan_id\":").statusCode());
    }

    @Test
    void createsAndClonesPluggableDatabase() throws Exception {
        String catalog = send(db, "GET", "/cdb/openservicebroker/v2/catalog", null).body();
        assertTrue(catalog.contains("\"name\": \"clone-database\""), catalog);
        assertTrue(catalog.contains("\"name\": \"provision-tenant\""), catalog);
        String suffix = catalog.replaceAll("(?s).*\"id\": \"c03a85a4-dc35-46b0-bb7d-([0-9a-f]{12})\".*", "$1");

        String create = "{\"plan_id\":\"c03a85a4-dc35-46b0-bb7d-" + suffix
                + "\",\"parameters\":{\"pdb_name\":\"sales\",\"admin_name\":\"padmin\",\"admin_password\":\"Secret1\",\"roles\":[\"DBA\"]}}";
        HttpResponse<String> created = send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/1", create);
        assertEquals(201, created.statusCode(), created.body());
        assertEquals("{\"state\":\"succeeded\",\"description\":\"Provisioned pluggable database sales\"}", created.body());

        String clone = "{\"plan_id\":\"c03a85a4-dc35-46b0-89f1-" + suffix
                + "\",\"parameters\":{\"pdb_name\":\"sales2\",\"src_pdb_name\":\"sales\",\"max_size\":\"2G\"}}";
        assertEquals(201, send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/2", clone).statusCode());
        String tenant = "{\"plan_id\":\"c03a85a4-dc35-46b0-84e1-" + suffix
                + "\",\"parameters\":{\"tenant_name\":\"acme\",\"pdb_name\":\"sales_acme\",\"src_pdb_name\":\"sales\"}}";
        HttpResponse<String> provisioned = send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/5", tenant);
        assertEquals(201, provisioned.statusCode(), provisioned.body());
        assertTrue(send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/6", tenant).body().contains("sales_acme already exists"));
        assertEquals(3, count("dbapi", "select count(*) from dbapi_dict.dba_pdbs where pdb_name like 'SALES%' and status = 'NORMAL'"));

        HttpResponse<String> exists = send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/3", create);
        assertEquals(400, exists.statusCode());
        assertTrue(exists.body().contains("sales already exists"), exists.body());
        assertEquals(400, send(db, "PUT", "/cdb/openservicebroker/v2/service_instances/4",
                clone.replace("sales2", "sales3").replace("\"sales\"", "\"nosuch\"")).statusCode());
    }

    private HttpResponse<String> send(StandaloneLauncher launcher, String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(launcher.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int count(String database, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:standin:mem:" + database, "ORDS_PUBLIC_USER", "sample");
                ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Data Pump job names tell the second they start in. */
    private static void nextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10);
    }
}
