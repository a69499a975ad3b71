package oracle.dbtools.http.forwarding;

/**
 * The trailing slashes of request paths.
 */
public class TrailingSlashes {
}
