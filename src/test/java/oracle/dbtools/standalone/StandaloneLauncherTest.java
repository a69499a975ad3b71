/*
 * Starts the launcher on a temporary folder, then checks that the two lifecycles registered
 * through LifeCycleModule start as First then Second and that the sign-in page answers. It then
 * checks that close() stops the lifecycles in reverse order and leaves no application context. The
 * lifecycles and the test share the static EVENTS list.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * J1: the launcher starts the server on a configuration folder, publishes the application context,
 * and its stop closes the context, shutting the lifecycles down in reverse order.
 */
class StandaloneLauncherTest {

    /**
     * Static because the program creates the lifecycle instances, not the test, so the instances
     * can reach only a static list.
     */
    static final List<String> EVENTS = new ArrayList<>();

    @Test
    void startsAndStops(@TempDir Path config) throws Exception {
        Files.writeString(config.resolve("settings.properties"), "standalone.context.path=/ords\n");
        // Cleared before the start, so only events from this launcher are compared.
        EVENTS.clear();
        StandaloneLauncher launcher = StandaloneLauncher.start(config, 0);
        ApplicationContext app;
        // try/finally closes the server even when an assertion fails.
        try {
            app = launcher.applicationContext();
            assertNotNull(app);
            // While the server runs, only the two starts are recorded, in this order.
            assertEquals(List.of("start First", "start Second"), EVENTS);
            HttpURLConnection connection = (HttpURLConnection) new URL(launcher.baseUrl() + "/sign-in/").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Sign in</title>"));
        } finally {
            launcher.close();
        }
        // After close, the stops follow in reverse order of the starts.
        assertEquals(List.of("start First", "start Second", "stop Second", "stop First"), EVENTS);
        // close() also leaves applicationContext() returning null.
        assertSame(null, launcher.applicationContext());
    }

    /** Registers the two lifecycles through the module list on the test class path. */
    @Provides
    public static class LifeCycleModule implements DependencyInjectionModule {
        @Override
        public TypeReflections types() {
            // Registers both lifecycle classes with the program.
            return DependencyInjectionModule.types(First.class, Second.class);
        }
    }

    /**
     * Records "start " or "stop " plus the subclass's simple name, so First and Second need no
     * code of their own.
     */
    abstract static class Recording implements ApplicationLifeCycle {
        @Override
        public void startup(ApplicationContext context) {
            EVENTS.add("start " + getClass().getSimpleName());
        }

        @Override
        public void shutdown(ApplicationContext context) {
            EVENTS.add("stop " + getClass().getSimpleName());
        }
    }

    @Provides
    static class First extends Recording {
    }

    @Provides
    static class Second extends Recording {
    }
}
