package oracle.dbtools.stubs.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the Oracle database and its JDBC driver: an in-process H2 database in its Oracle
 * mode. URLs take the form {@code jdbc:standin:mem:NAME} or {@code jdbc:standin:file:PATH},
 * optionally followed by H2 settings such as {@code ;INIT=RUNSCRIPT FROM '...'}. The user that
 * first opens a database owns it; each user works in the schema of its name when one exists.
 *
 * <p>When a database is first opened in this JVM, by its owner, the settings are applied, the
 * dictionary of every registered {@link DatabasePart} is created and then the {@code INIT}
 * statement runs (once). Connections are
 * {@link oracle.jdbc.OracleConnection}s that take {@code :name} binds, run the parts' PL/SQL
 * blocks and report Oracle error codes.
 */
public final class StandInDriver implements Driver {
    /** URL prefix of the stand-in. */
    public static final String PREFIX = "jdbc:standin:";

    private static final List<DatabasePart> PARTS = new ArrayList<>();
    private static final Set<String> OPENED = ConcurrentHashMap.newKeySet();
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        ServiceLoader.load(DatabasePart.class, StandInDriver.class.getClassLoader()).forEach(PARTS::add);
        try {
            java.sql.DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] settings = url.substring(PREFIX.length()).split(";");
        String h2Url = "jdbc:h2:" + settings[0];
        if (OPENED.add(h2Url)) {
            // The owner's first connection sets up the database; later ones just open it.
            Map<String, String> ownerSettings = new LinkedHashMap<>();
            ownerSettings.put("MODE", "Oracle");
            ownerSettings.put("DB_CLOSE_DELAY", "-1");
            for (int i = 1; i < settings.length; i++) {
                int eq = settings[i].indexOf('=');
                ownerSettings.put(settings[i].substring(0, eq).trim().toUpperCase(Locale.ROOT), settings[i].substring(eq + 1));
            }
            String init = ownerSettings.remove("INIT");
            StringBuilder ownerUrl = new StringBuilder(h2Url);
            ownerSettings.forEach((key, value) -> ownerUrl.append(';').append(key).append('=').append(value));
            try (Connection owner = H2.connect(ownerUrl.toString(), info)) {
                createDictionary(owner, init);
            } catch (SQLException | RuntimeException e) {
                OPENED.remove(h2Url);
                throw StandInConnection.oracleError(e instanceof SQLException ? (SQLException) e : new SQLException(e));
            }
        }
        Connection h2;
        try {
            h2 = H2.connect(h2Url, info);
        } catch (SQLException e) {
            throw StandInConnection.oracleError(e);
        }
        enterOwnSchema(h2);
        return StandInConnection.wrap(h2, PARTS);
    }

    private static void createDictionary(Connection owner, String init) throws SQLException {
        try (Statement statement = owner.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + currentUser(owner) + "\"");
            for (DatabasePart part : PARTS) {
                for (String sql : part.dictionary()) {
                    statement.execute(sql);
                }
            }
            if (init != null) {
                statement.execute(init);
            }
        }
    }

    private static void enterOwnSchema(Connection h2) throws SQLException {
        String user = currentUser(h2);
        try (PreparedStatement ps = h2.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    h2.setSchema(user);
                }
            }
        }
    }

    private static String currentUser(Connection h2) throws SQLException {
        try (Statement statement = h2.createStatement();
                ResultSet rs = statement.executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
