/*
 * Guards websocket entry requests by first replaying them as an internal HTTP GET to the realtime
 * check path, and lets them through only when that check succeeds. createHttpRequest derives the
 * target path from the incoming URL and copies the authToken query parameter into a Bearer
 * Authorization header. doFilter dispatches that synthetic request in-process, then either relays
 * a failed status and body to the client or wraps the real request so that the sub member of the
 * check's JSON body becomes the remote user and principal. init must run first, because the other
 * methods use the application context, log and request factory it acquires.
 */
package oracle.dbtools.websocket;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.logging.Log;

public class WSEntryFilter extends HttpFilter {
  private ApplicationContext app;
  private Log log;
  private HttpRequests requests;

  private static final String CONFIGURATOR_PATH = WSStaticUtils.SOCKET_PREFIX;
  private static final String SERVLET_PATH = WSStaticUtils.WS_CHECK_SERVLET;

  @Override
  public void init() {
    this.app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    this.log = app.services().acquire(Log.class);
    this.requests = app.services().acquire(HttpRequests.class);
  }

  @Override
  public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws ServletException, IOException {
    // Auth check begin
    var servletConfig = new SyntheticServletConfig(getFilterConfig());
    var mockReq = createHttpRequest(req);
    var mockResp = requests.response(mockReq);

    var dispatcher = app.services().acquire(WebApplicationRequestDispatcher.class);
    // The dispatch runs in-process, so the check's status and body land in mockResp rather than
    // being sent to the client.
    dispatcher.service(servletConfig, mockReq, mockResp);

    // Any non-200 status, not only 401, is copied to the client together with the check's body,
    // and the filter chain is skipped.
    if (mockResp.getStatus() != HttpServletResponse.SC_OK) {
      resp.setStatus(mockResp.getStatus());
      StreamCopy.drain(mockResp.getBodyStream(), resp.getOutputStream());
      return;
    }
    log.finest("hello wsfilter");
    JsonObject authObject = BAAS.Request.readBody(mockResp.getBodyStream());
    chain.doFilter(new AuthenticatedRequestWrapper(req, authObject.getString("sub")), resp);
  }

  private HttpServletRequest createHttpRequest(HttpServletRequest req) {
    URI uri = URI.create(req.getRequestURL().toString());
    URI baseUri = uri;
    try {
      // Drops the path, query and fragment to keep only the scheme and authority; if building that
      // URI throws, the full request URL stays as the base.
      baseUri = new URI(uri.getScheme(), uri.getAuthority(), null, null, null);
    } catch (Exception e) {
      log.warning(e);
    }
    String contextPath = getServletContext().getContextPath();
    baseUri = baseUri.resolve(contextPath);
    String decodedPath = WSStaticUtils.extractAndDecodePathSegment(uri, contextPath);

    // resolve ws -> rest path
    StringBuffer newPath = new StringBuffer();
    newPath.append(decodedPath).append(SERVLET_PATH);
    // base request
    String accessToken = req.getParameter("authToken");
    return requests.get(baseUri, newPath.toString(), new String[]{"Authorization", "Bearer "+accessToken, "Host", baseUri.getAuthority()});
  }

  private class SyntheticServletConfig implements ServletConfig {

    private final FilterConfig config;

    SyntheticServletConfig(FilterConfig config) {
      super();
      this.config = config;
    }

    public ServletContext getServletContext() {
      return config.getServletContext();
    }

    public String getServletName() {
      return WebApplicationRequestEntryPoint.class.getName();
    }

    public String getInitParameter(String name) {
      return config.getInitParameter(name);
    }

    public Enumeration<String> getInitParameterNames() {
      return config.getInitParameterNames();
    }
  }

  private class AuthenticatedRequestWrapper extends HttpServletRequestWrapper {

    private final String name;
    private final Principal principal;

    private AuthenticatedRequestWrapper(HttpServletRequest req, String name) {
      super(req);
      this.name = name;
      // Principal has a single abstract method, so the lambda supplies getName; a null sub makes
      // getUserPrincipal return null.
      this.principal = name == null ? null:() -> name;
    }

    @Override
    public String getRemoteUser() {
      return name;
    }

    @Override
    public Principal getUserPrincipal() {
      return principal;
    }
  }
}
