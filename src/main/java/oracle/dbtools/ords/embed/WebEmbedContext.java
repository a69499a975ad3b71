package oracle.dbtools.ords.embed;

import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The servlet context that the program is embedded in, with the properties its host gives.
 */
public interface WebEmbedContext {

    ServletContext servletContext();

    Properties getProperties();
}
