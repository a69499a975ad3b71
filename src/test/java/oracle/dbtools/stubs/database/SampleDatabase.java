package oracle.dbtools.stubs.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Test helper: a configuration folder whose pools point at fresh databases of the stand-in, and
 * SQL run in them as their owner.
 */
public final class SampleDatabase {
    private final Path config;

    public SampleDatabase(Path config, String globalSettings) throws IOException {
        this.config = config;
        Files.createDirectories(config.resolve("pools"));
        Files.writeString(config.resolve("settings.properties"), globalSettings);
    }

    /**
     * Adds a pool on a new database that holds the sample schema HR (alias hr).
     *
     * @return the database URL
     */
    public String pool(String name, String poolSettings) throws IOException, SQLException {
        String url = "jdbc:standin:mem:" + UUID.randomUUID();
        Files.writeString(config.resolve("pools/" + name + ".properties"), "db.url=" + url
                + "\ndb.username=ORDS_PUBLIC_USER\ndb.password=secret\n" + poolSettings);
        sql(url, "RUNSCRIPT FROM 'classpath:/oracle/dbtools/stubs/database/sample.sql'");
        return url;
    }

    public Path folder() {
        return config;
    }

    public static void sql(String url, String... statements) throws SQLException {
        try (Connection owner = DriverManager.getConnection(url, "ORDS_PUBLIC_USER", "secret");
                Statement statement = owner.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
