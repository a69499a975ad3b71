/*
 * Builds a servlet request from a method, a base URI, a path with an optional query, a body stream
 * and header pairs, for handling inside the program with no client connection (HttpRequests.get
 * makes one for GET with an empty body). The constructor splits the path from the query once and
 * decodes the query into parameters. The path getters later join the base's raw path, used as the
 * context path, with the raw path. There is no session, dispatcher, servlet context, user or async
 * support: those methods return null, false or empty, or throw. Attributes live in a plain
 * insertion-ordered map that this request owns.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import oracle.dbtools.common.util.URLEncoding;

/**
 * A request made in the program rather than received from a client: the method, a base URI
 * (scheme, host, port and context path), the path and query below it, a body and headers.
 */
public class SyntheticRequest implements HttpServletRequest {

    /**
     * @param headers header names and values, in turn
     */
    public SyntheticRequest(String method, URI base, String pathAndQuery, InputStream body, String[] headers) {
        this.method = method;
        this.base = base;
        // Only the first '?' splits, so for "a/b?x=1?y" the path is "a/b" and the query is
        // "x=1?y". With no '?' the query is null, not empty.
        int query = pathAndQuery.indexOf('?');
        this.rawPath = query < 0 ? pathAndQuery : pathAndQuery.substring(0, query);
        this.queryString = query < 0 ? null : pathAndQuery.substring(query + 1);
        this.body = body;
        // Reads names and values in pairs. An odd last element has no value and is skipped.
        // Repeated names collect under one case-insensitive key, so {"Accept","a","accept","b"}
        // gives one entry holding [a, b].
        for (int i = 0; i + 1 < headers.length; i += 2) {
            this.headers.computeIfAbsent(headers[i], name -> new ArrayList<>()).add(headers[i + 1]);
        }
        // Parsed once here from the query string alone, so the parameter methods never see a form
        // body.
        this.parameters = URLEncoding.decodeQuery(queryString);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // The keys are copied, so the caller can iterate while attributes change.
        return Collections.enumeration(new ArrayList<>(attributes.keySet()));
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        this.characterEncoding = env;
    }

    @Override
    public int getContentLength() {
        // A length above Integer.MAX_VALUE does not fit and wraps under the int cast.
        return (int) getContentLengthLong();
    }

    @Override
    public long getContentLengthLong() {
        String length = getHeader("Content-Length");
        // Returns -1 when the header is absent, the servlet API's value for an unknown length. A
        // value that is not a number throws NumberFormatException.
        return length == null ? -1 : Long.parseLong(length);
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call wraps the same body stream, so bytes read through one wrapper or through
        // getReader are gone for the next.
        return new ServletInputStream() {

            @Override
            public int read() throws IOException {
                int read = body.read();
                // finished belongs to this wrapper only and becomes true once the body returns -1.
                finished = read < 0;
                return read;
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            private boolean finished;
        };
    }

    @Override
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.toArray(new String[0]);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new map is built on each call, each value a new array from getParameterValues, so
        // changing it leaves the parsed parameters as they were.
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String name : parameters.keySet()) {
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public String getScheme() {
        return base.getScheme();
    }

    @Override
    public String getServerName() {
        return base.getHost();
    }

    @Override
    public int getServerPort() {
        if (base.getPort() > 0) {
            return base.getPort();
        }
        return "https".equalsIgnoreCase(getScheme()) ? 443 : 80;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Without a set encoding the body is read as UTF-8. The reader and getInputStream draw
        // from the same body.
        Charset charset = characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding);
        return new BufferedReader(new InputStreamReader(body, charset));
    }

    @Override
    public String getRemoteAddr() {
        // A fixed loopback address; getRemoteHost and getLocalAddr return the same value.
        return "127.0.0.1";
    }

    @Override
    public String getRemoteHost() {
        return getRemoteAddr();
    }

    @Override
    public void setAttribute(String name, Object o) {
        // A null value removes the attribute, as the servlet API specifies for setAttribute.
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public Locale getLocale() {
        // The JVM default locale; any Accept-Language header is not consulted.
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(getLocale()));
    }

    @Override
    public boolean isSecure() {
        // Follows only the base's scheme, so a base with an https scheme reads as secure.
        return "https".equalsIgnoreCase(getScheme());
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    @Override
    @Deprecated
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public int getRemotePort() {
        return 0;
    }

    @Override
    public String getLocalName() {
        return getServerName();
    }

    @Override
    public String getLocalAddr() {
        return getRemoteAddr();
    }

    @Override
    public int getLocalPort() {
        return getServerPort();
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public AsyncContext startAsync() {
        throw new IllegalStateException();
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        throw new IllegalStateException();
    }

    @Override
    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return null;
    }

    @Override
    public long getDateHeader(String name) {
        // Returns -1 whatever headers were given, which is the servlet API's value for an absent
        // header.
        return -1;
    }

    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return Collections.enumeration(headers.getOrDefault(name, Collections.emptyList()));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public int getIntHeader(String name) {
        String value = getHeader(name);
        // Returns -1 when the header is absent; a value that is not an integer throws
        // NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    @Override
    public String getMethod() {
        return method;
    }

    /**
     * Decodes the whole raw path, and getServletPath is empty, so path info is everything below
     * the context path. For example, raw "a%20b+c" gives "a b+c", and an empty raw path gives
     * null.
     */
    @Override
    public String getPathInfo() {
        // A '+' in a path is itself, not a space.
        return rawPath.isEmpty() ? null : URLEncoding.decode(rawPath.replace("+", "%2B"));
    }

    @Override
    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getContextPath() {
        String path = base.getRawPath();
        if (path == null || path.equals("/")) {
            return "";
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    /**
     * With no user, HttpServletRequestPrincipal.principal gives the anonymous constant for this
     * request, and isUserInRole answers false for every role.
     */
    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        return null;
    }

    @Override
    public String getRequestURI() {
        String path = rawPath.isEmpty() || rawPath.startsWith("/") ? rawPath : "/" + rawPath;
        return getContextPath() + path;
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        // The authority is taken raw from the base, so user info and an explicit port appear as
        // given. The query is not part of the URL.
        url.append(getScheme()).append("://").append(base.getRawAuthority()).append(getRequestURI());
        return url;
    }

    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public HttpSession getSession(boolean create) {
        return null;
    }

    @Override
    public HttpSession getSession() {
        return null;
    }

    @Override
    public String changeSessionId() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    @Override
    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    @Override
    public void login(String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void logout() {
    }

    @Override
    public Collection<Part> getParts() {
        // There is no multipart parsing, so no parts are found.
        return Collections.emptyList();
    }

    @Override
    public Part getPart(String name) {
        return null;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        throw new UnsupportedOperationException();
    }

    private final String method;
    private final URI base;
    private final String rawPath;
    private final String queryString;
    private final InputStream body;
    /**
     * Case-insensitive names, like HTTP header names, so getHeader("accept") finds "Accept".
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<String>> parameters;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * Null until set; getReader then falls back to UTF-8.
     */
    private String characterEncoding;
}
