/*
 * Turns a servlet context's path into a ContextPath through one shared instance.
 */
package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

/**
 * Finds the context path of a servlet context.
 */
public final class ContextPaths {

    private ContextPaths() {
    }

    public static ContextPaths instance() {
        return INSTANCE;
    }

    public ContextPath contextPath(ServletContext context) {
        String path = context.getContextPath();
        // Null and the root "/" both become "", while a path such as "/ords" is kept as it is.
        return new ContextPath(path == null || "/".equals(path) ? "" : path);
    }

    private static final ContextPaths INSTANCE = new ContextPaths();
}
