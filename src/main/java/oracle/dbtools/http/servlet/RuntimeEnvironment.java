package oracle.dbtools.http.servlet;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells how the program is deployed.
 */
@Provides
public class RuntimeEnvironment {

    /**
     * Servlet context attribute that the standalone launcher sets to {@link Boolean#TRUE}.
     */
    public static final String STANDALONE_ATTRIBUTE = RuntimeEnvironment.class.getName() + ".standalone";

    public boolean isStandalone(ServletContext context) {
        return context != null && Boolean.TRUE.equals(context.getAttribute(STANDALONE_ATTRIBUTE));
    }
}
