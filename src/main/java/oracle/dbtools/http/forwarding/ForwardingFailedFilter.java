package oracle.dbtools.http.forwarding;

/**
 * The filter for failed forwarding.
 */
public class ForwardingFailedFilter {
}
