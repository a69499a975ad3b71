package oracle.dbtools.http.cookies.messages;

/**
 * The provider of status messages.
 */
public class StatusMessagesProvider {
}
