package oracle.dbtools.dbapi;

/**
 * Owner of the database API messages: {@code TranslatableMessage} reads them from the bundle
 * {@code oracle/dbtools/dbapi/DBAPIMessages.properties} that is named after this class.
 */
public final class DBAPIMessages {

    private DBAPIMessages() {
    }
}
