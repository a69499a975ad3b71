/*
 * Answers an internal GET check for realtime websocket access. It validates the request's
 * authorization against the allowed scope using the injected connection, then replies with the
 * auth member of the resulting JSON, or with 401 on any failure.
 */
package oracle.dbtools.websocket;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(name = "resources", value = WSStaticUtils.WS_CHECK_SERVLET))
@EnabledBy("feature.fusabase")
public class WSCheckServlet extends HttpServlet {

  private final Connection conn;
  private final Log log;

  @Inject
  WSCheckServlet(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
    log.fine("WSCheck initialized");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      // A null result becomes an exception on the next line, so a missing or rejected
      // authorization ends in the 401 branch with the message Missing Authorization.
      InputStream authIn = BAAS.Request.getAuthIfValid(conn, log, req, WSStaticUtils.WS_ALLOWED_SCOPE);
      Objects.requireNonNull(authIn, "Missing Authorization");
      JsonObject authObj = BAAS.Request.readBody(authIn);
      BAAS.Response.onSuccess(resp, authObj.getJsonObject("auth"));
    } catch (Exception e) {
      // Every exception, including a failure to read or parse the JSON, maps to 401 with that
      // exception's message.
      BAAS.Response.onError(resp, 401, e.getMessage());
    }
  }
}
