package oracle.dbtools.http.dispatch;

/**
 * The factory of dispatch metadata.
 */
public class MetaDataFactory {
}
