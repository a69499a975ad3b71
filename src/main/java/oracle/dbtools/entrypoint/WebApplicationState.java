/*
 * Adapts a servlet context to the embed context interface: it exposes the context itself, and its
 * init parameters as properties.
 */
package oracle.dbtools.entrypoint;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.dbtools.ords.embed.WebEmbedContext;

/**
 * The servlet context of the web application, with its init parameters as the embed properties.
 */
public final class WebApplicationState implements WebEmbedContext {

    private WebApplicationState(ServletContext context) {
        this.context = context;
    }

    public static WebApplicationState using(ServletContext context) {
        return new WebApplicationState(context);
    }

    @Override
    public ServletContext servletContext() {
        return context;
    }

    @Override
    public Properties getProperties() {
        // A new Properties on each call, so a caller's edits do not carry over and the current
        // init parameters are read each time.
        Properties properties = new Properties();
        Enumeration<String> names = context.getInitParameterNames();
        // If the container returns no enumeration, the result is an empty Properties.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            properties.setProperty(name, context.getInitParameter(name));
        }
        return properties;
    }

    private final ServletContext context;
}
