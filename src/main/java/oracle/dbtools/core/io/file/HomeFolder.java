package oracle.dbtools.core.io.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The user's home folder (the {@code user.home} system property) and the command-line tools'
 * folder {@code .sqlcl} within it.
 */
public final class HomeFolder {

    private static final String SQLCL_FOLDER = ".sqlcl";

    private final Path home;

    private HomeFolder(Path home) {
        this.home = home;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The {@code .sqlcl} folder, created when it does not exist yet.
     */
    public Path sqlclPath() {
        final Path folder = home.resolve(SQLCL_FOLDER);
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the home folder of the current user.
     */
    public static final class Builder {

        private Builder() {
        }

        public HomeFolder build() {
            return new HomeFolder(Paths.get(System.getProperty("user.home")));
        }
    }
}
