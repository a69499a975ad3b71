package oracle.dbtools.http.settings;

/**
 * The HTTP settings.
 */
public class HttpSettings {
}
