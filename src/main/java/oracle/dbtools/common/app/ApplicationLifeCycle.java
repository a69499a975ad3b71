package oracle.dbtools.common.app;

/**
 * A provider of this type is started when the application context is built, and shut down, in the
 * reverse order, when it is closed.
 */
public interface ApplicationLifeCycle {

    void startup(ApplicationContext context);

    void shutdown(ApplicationContext context);
}
