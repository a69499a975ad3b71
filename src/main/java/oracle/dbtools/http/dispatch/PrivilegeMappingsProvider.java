package oracle.dbtools.http.dispatch;

/**
 * The provider of privilege mappings.
 */
public class PrivilegeMappingsProvider {
}
