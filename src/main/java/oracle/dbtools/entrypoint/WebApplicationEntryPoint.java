/*
 * Servlet context listener that builds a WebApplicationContext when the web application starts and
 * closes it when the application is destroyed. When the embedder supplies a
 * SharedApplicationContextReference among its explicit instances, the listener publishes the
 * ApplicationContext there and clears it again on shutdown.
 */
package oracle.dbtools.entrypoint;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;

public class WebApplicationEntryPoint implements ServletContextListener {

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        SharedApplicationContextReference shared = sharedApplicationContext(sce.getServletContext());
        WebApplicationContext webapp = this.webapp.get();
        if (webapp != null) {
            webapp.close();
            // Cleared only while it still holds this application's context, so a reference that
            // another start has since set is left alone.
            if (shared != null && shared.get() == webapp.app()) {
                shared.set(null);
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        WebApplicationState webapp = WebApplicationState.using(ctx);
        WebApplicationContext application = WebApplicationContext.using(webapp).build();
        // Keeps only the first context built; a later initialization does not replace it, though
        // the shared reference below is still set.
        this.webapp.compareAndSet(null, application);
        SharedApplicationContextReference shared = sharedApplicationContext(ctx);
        if (shared != null) {
            shared.set(application.app());
        }
    }

    /**
     * Returns null when the attribute is absent or holds no SharedApplicationContextReference.
     */
    private SharedApplicationContextReference sharedApplicationContext(ServletContext context) {
        Instances explicitInstances = (Instances) context.getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
        if (explicitInstances == null) {
            return null;
        }
        InstanceProvider<SharedApplicationContextReference> provider = explicitInstances.select(SharedApplicationContextReference.class);
        if (! provider.isAvailable()) {
            return null;
        }
        return provider.get();
    }

    private final AtomicReference<WebApplicationContext> webapp = new AtomicReference<>(null);

}
