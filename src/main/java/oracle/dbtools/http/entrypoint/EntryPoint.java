package oracle.dbtools.http.entrypoint;

/**
 * The HTTP entry point of requests.
 */
public class EntryPoint {
}
