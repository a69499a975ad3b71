/*
 * Loads the version once, as the class is initialized, into a shared instance whose getVersion and
 * toString both return it.
 */
package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's version, read from {@code version.properties} beside this class.
 */
public final class Version {

    public static final Version INSTANCE = new Version();

    private final String version;

    private Version() {
        Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            // A missing properties file is no error; the version then falls back to "0".
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A file that exists but cannot be read fails class initialization with this unchecked
            // error.
            throw new UncheckedIOException(e);
        }
        version = properties.getProperty("version", "0");
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
