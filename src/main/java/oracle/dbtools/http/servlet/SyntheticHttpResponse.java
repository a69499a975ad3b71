/*
 * Captures a response in memory: the status, headers in a case-insensitive map of value lists, and
 * body bytes in one buffer. Both the output stream and the writer, made on first use, feed that
 * buffer. The writer holds characters of its own, so the methods that read or clear the body call
 * the private flush first. A caller runs code against this object and then reads getStatus, the
 * headers and getBodyStream. committed is only a flag that isCommitted reports; no method here
 * checks it.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that keeps its status, headers and body in memory, for a request made in the
 * program.
 */
public class SyntheticHttpResponse implements HttpServletResponse {

    /**
     * What was written to the response so far.
     */
    public InputStream getBodyStream() {
        // Flushing first moves characters still held by the writer into the body. The stream
        // returned is a snapshot, so later writes do not show in it.
        flush();
        return new ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int sc) {
        this.status = sc;
    }

    @Override
    @Deprecated
    public void setStatus(int sc, String sm) {
        setStatus(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Clears the body but keeps the headers, then writes the message as UTF-8 bytes whatever
        // character encoding is set.
        resetBuffer();
        status = sc;
        if (msg != null) {
            body.write(msg.getBytes(StandardCharsets.UTF_8));
        }
        committed = true;
    }

    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        setHeader("Location", location);
        // SC_FOUND is 302; the body is left as it is.
        status = SC_FOUND;
        committed = true;
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Only the name and value go into the header; the cookie's path, domain, max age and other
        // attributes are dropped.
        addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public String encodeURL(String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeUrl(String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeRedirectUrl(String url) {
        return url;
    }

    @Override
    public void setDateHeader(String name, long date) {
        setHeader(name, Long.toString(date));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, Long.toString(date));
    }

    @Override
    public void setHeader(String name, String value) {
        // Removing then adding leaves exactly one value. Because the map ignores case,
        // setHeader("content-type", ...) replaces a Content-Type added earlier.
        headers.remove(name);
        addHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, Integer.toString(value));
    }

    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        // A list exists only once a value has been added to it, so index 0 is the first value
        // added.
        return values == null ? null : values.get(0);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        return headers.getOrDefault(name, Collections.emptyList());
    }

    @Override
    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Bytes written here go straight into the body. Characters still held by the writer reach
        // the body only when it flushes, so they can land after bytes written later through this
        // stream.
        return output;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The writer is made on the first call with the encoding set at that time, and a later
            // setCharacterEncoding does not change it. An unknown encoding name makes
            // Charset.forName throw here.
            writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(characterEncoding)));
        }
        return writer;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        this.characterEncoding = charset;
    }

    @Override
    public void setContentLength(int len) {
        setIntHeader("Content-Length", len);
    }

    @Override
    public void setContentLengthLong(long len) {
        setHeader("Content-Length", Long.toString(len));
    }

    @Override
    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    /**
     * Ignored, because the body buffer grows as needed.
     */
    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public int getBufferSize() {
        // Reports the bytes held so far, not a capacity.
        return body.size();
    }

    @Override
    public void flushBuffer() throws IOException {
        flush();
        committed = true;
    }

    @Override
    public void resetBuffer() {
        // Flush before reset, or characters held by the writer would reach the body after it was
        // cleared.
        flush();
        body.reset();
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void reset() {
        // Clears the body, headers and status; the committed flag, character encoding, locale and
        // writer stay as they were.
        resetBuffer();
        headers.clear();
        status = SC_OK;
    }

    @Override
    public void setLocale(Locale loc) {
        this.locale = loc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    private void flush() {
        if (writer != null) {
            writer.flush();
        }
    }

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Case-insensitive keys match HTTP header names, and the TreeMap keeps getHeaderNames sorted.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ServletOutputStream output = new ServletOutputStream() {

        @Override
        public void write(int b) throws IOException {
            body.write(b);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            // Only blocking writes are supported; isReady returns true for every call.
            throw new UnsupportedOperationException();
        }
    };
    private PrintWriter writer;
    /**
     * UTF-8 until set; getWriter uses whatever is set at its first call.
     */
    private String characterEncoding = StandardCharsets.UTF_8.name();
    private Locale locale = Locale.getDefault();
    private int status = SC_OK;
    private boolean committed;
}
