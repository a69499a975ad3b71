package oracle.dbtools.entrypoint;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * Holds a shared reference to the ApplicationContext of a web application,
 * set when the application starts and cleared when it is destroyed.
 */
public final class SharedApplicationContextReference {

    public ApplicationContext get() { return context; }

    public void set(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Volatile so a context set on the startup thread is visible to readers on other threads.
     */
    private volatile ApplicationContext context;

}
