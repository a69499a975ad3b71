package oracle.dbtools.http;

/**
 * The HTTP headers the program reads and writes, by their names on the wire.
 */
public final class HttpHeader {

    public static final HttpHeader AUTHORIZATION = new HttpHeader("Authorization");
    public static final HttpHeader CACHE_CONTROL = new HttpHeader("Cache-Control");
    public static final HttpHeader CONTENT_TYPE = new HttpHeader("Content-Type");
    public static final HttpHeader HOST = new HttpHeader("Host");
    public static final HttpHeader WWW_AUTHENTICATE = new HttpHeader("WWW-Authenticate");

    private HttpHeader(String text) {
        this.text = text;
    }

    /**
     * The header name as sent on the wire.
     */
    public String text() {
        return text;
    }

    /**
     * @deprecated use {@link #text()}
     */
    @Deprecated
    public String name() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}
