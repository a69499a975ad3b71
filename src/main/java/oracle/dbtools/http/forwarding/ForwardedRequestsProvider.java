package oracle.dbtools.http.forwarding;

/**
 * The provider of forwarded requests.
 */
public class ForwardedRequestsProvider {
}
