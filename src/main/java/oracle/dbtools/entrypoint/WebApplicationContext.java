/*
 * Wraps the application context of a web application, built from the modules its class loader
 * lists, and closes it at shutdown. Both building and closing turn an IOException into an
 * UncheckedIOException, so callers need not declare it.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.ServiceSet;

/**
 * The application context of a web application, built from every module that its class loader
 * lists.
 */
public final class WebApplicationContext {

    private WebApplicationContext(ApplicationContext app) {
        this.app = app;
    }

    public static Builder using(WebApplicationState state) {
        return new Builder(state);
    }

    public ApplicationContext app() {
        return app;
    }

    /**
     * Closes the application context: its lifecycles shut down in reverse order.
     */
    public void close() {
        try {
            app.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final ApplicationContext app;

    public static final class Builder {

        private Builder(WebApplicationState state) {
            this.state = state;
        }

        public WebApplicationContext build() {
            ClassLoader loader = state.servletContext().getClassLoader();
            // The servlet context may report no class loader; the one that loaded this class is
            // used instead, so modules are still found.
            if (loader == null) {
                loader = WebApplicationContext.class.getClassLoader();
            }
            try {
                return new WebApplicationContext(ApplicationContext.using(state, null, ServiceSet.modules(loader)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private final WebApplicationState state;
    }
}
