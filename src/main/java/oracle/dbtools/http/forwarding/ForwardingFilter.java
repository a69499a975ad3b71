package oracle.dbtools.http.forwarding;

/**
 * The filter for forwarding.
 */
public class ForwardingFilter {
}
