/*
 * Serves the SQL Developer landing page at /sql-developer and its static files, and only when
 * feature.sdw is enabled. doGet routes the "index" template to a localized render of index.html
 * and every other match to a resource handler over the "sign-in/" files. The render fills in the
 * context path, suffix flag, environment label and CSP nonce, plus the configured SSO redirect
 * when one is set and the error message and ECID on an SSO access-denied redirect. A request whose
 * URL mapping names a schema is rejected with NotFoundException before any rendering.
 * Configuration is captured once in the constructor.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.EnvironmentDescriptor;
import oracle.dbtools.common.config.db.EnvironmentType;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.secure.BrowserSecurityResponseFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;

/**
 * 
 * Servlet for the SDW Landing page
 * 
 * Returns the sign-in page html when accessed by a request to /sql-developer
 * URL path.
 *
 */

@Provides
@NodeMappingSupport(NodeMappingPolicy.NOT_ALLOWED)
@Dispatches({ @PathTemplate(name = "resources", value = "/sql-developer/:resourcePath*", browserSecurity = BrowserSecurityPolicy.AUTH_ENTRY),
      @PathTemplate(name = "index", value = "/sql-developer", browserSecurity = BrowserSecurityPolicy.AUTH_ENTRY) })
@EnabledBy("feature.sdw")
public class SDWLandingServlet extends HttpServletBase {
  // Resource handler over the same "sign-in/" container as the templates, mounted under the
  // sql-developer base path.
  private final HttpResourceHandler httpResources;
  private final Log log;
  private final ResourcesContainer resources;
  private final IOStreams streams;
  private final PathTemplates pathTemplates;
  // True when db.serviceNameSuffix is configured at all; passed to the page as "true" or "false".
  private final boolean isSuffixDefined;
  // May be null because it is @Optional; doGet then uses EnvironmentType.UNKNOWN.
  private final EnvironmentDescriptor environmentDescriptor;
  // Never null after construction; an empty string means no SSO redirect is configured.
  private final String redirectURI;

  private static final String TEMPLATE_FILENAME = "index.html";

  // Query parameter names checked on an SSO access-denied redirect; ERROR_ECID also serves as the
  // template parameter name.
  private static final String ERROR_ECID = "error_ecid";
  private static final String ERROR_MESSAGE = "message";
  private static final String ERROR_PARAM = "error";
  private static final String ERROR_SSO_ACCESS_DENIED = "sso_access_denied";

  /**
   * The substitution parameter for a message to display on the page.
   */
  private static final String MESSAGE_SUBSTITUTION = "msg";

  /**
   * The substitution parameter for whether the service name suffix is defined
   */
  private static final String SUFFIX_SUBSTITUTION = "suffixDefined";
  // Template parameter for the environment label computed in doGet.
  private static final String ENVIRONMENT_TYPE_SUBSTITUTION = "environmentType";
  private static final long serialVersionUID = -7142876878758849926L;

  @Inject
  SDWLandingServlet(Log log, PathTemplates pathTemplates, IOStreams streams, ClassLoaderResources classLoaderResources, HttpResources httpResources,
        @Optional EnvironmentDescriptor environmentDescriptor, @Optional @Named("db.serviceNameSuffix") String suffix,
        @Optional @Named("security.sso.redirect") String redirectURI) {
    this.log = log;
    this.pathTemplates = pathTemplates;
    this.environmentDescriptor = environmentDescriptor;
    this.streams = streams;
    // The "sign-in/" base is shared by template lookup and static serving, so index.html and its
    // assets must sit together.
    resources = ResourcesContainer.builder(classLoaderResources).base("sign-in/").build();
    this.httpResources = httpResources.serve(this.resources).basePath("sql-developer").build();
    // Only whether the suffix exists is kept; the value itself is discarded.
    this.isSuffixDefined = suffix != null;
    // Replacing null with "" lets serveLandingPage use a length test without a null check.
    this.redirectURI = redirectURI != null ? redirectURI : "";
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The match name is "index" or "resources", as declared in @Dispatches.
    PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    // Falls back to the UNKNOWN label so the template never receives a null environment.
    EnvironmentType envType = environmentDescriptor != null ? environmentDescriptor.envType() : EnvironmentType.UNKNOWN;
    String environment = envType.getLabel();

    // Anything other than "index" is sent to the static resource handler.
    switch (match.name()) {
      case "index":
        serveLandingPage(req, resp, environment);
        break;
      default:
        resource(req, resp);
        break;
    }
  }

  // Package-private source of the contextPath template value, read directly from the request.
  String getContextPath(HttpServletRequest request) {
    return request.getContextPath();
  }

  /**
   * Determine is this request is schemaless or not.
   * 
   * @param request
   *          the request
   * @return true for schemaless requests, false otherwise.
   */
  private Boolean isSchemaLess(HttpServletRequest request) {
    // Defaults to true so that a missing mapping, a non-database mapping or a failed lookup all
    // count as schemaless.
    Boolean isSchemaLess = true;

    try {
      ServletRequests requests = ServletRequests.getInstance();
      Services services = requests.services(request);
      URLMapping urlMapping = services.acquire(URLMapping.class);
      // Only a database URL mapping carries a data source target with a schema; anything else is
      // logged at info and stays schemaless.
      if (urlMapping == null || !(urlMapping instanceof DatabaseURLMappingBase)) {
        log.info("NodeMapping schemaless request for path: " + request.getPathInfo());
      } else {
        DatabaseURLMappingBase dbURLMapping = (DatabaseURLMappingBase) urlMapping;
        DataSourceTarget target = dbURLMapping.target();
        DataSourceIdentifier id = target.id();
        String schema = id.schema();
        // For example, schema "scott" marks the request schema-bound; null or "" keeps it
        // schemaless.
        if (schema != null && !"".equals(schema)) {
          isSchemaLess = false;
        }
      }
    } catch (DependencyInjectionException e) {
      log.finest("Cannot acquire URLMapping service for path: " + request.getPathInfo());
    }

    return isSchemaLess;
  }

  private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp, String environment) throws IOException {
    // The landing page is only offered at the schemaless root; a schema-scoped URL responds not
    // found.
    if (!isSchemaLess(req)) {
      throw new NotFoundException();
    }
    // Locale is picked from the request so the template fetched below can be a localized copy.
    Localization l8n = Localization.choose(req);
    Resources resources = l8n.resources(this.resources);
    TashResources templates = new TashResources(log, resources);

    // get template
    TashTemplate signInForm = getLandingPageTemplate(templates, req);

    AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
    params.add("contextPath", getContextPath(req));
    params.add(SUFFIX_SUBSTITUTION, Boolean.toString(isSuffixDefined));
    params.add(ENVIRONMENT_TYPE_SUBSTITUTION, environment);
    // Include the CSP Nonce on every page.
    params.add("cspNonce", BrowserSecurityResponseFilter.cspNonce(req));
    // The sso_redirect parameter is omitted entirely when no redirect was configured.
    if (redirectURI.length() > 0) {
      params.add("sso_redirect", redirectURI);
    }
    // equalsIgnoreCase is false for a null argument, so requests without an error parameter skip
    // this; message and ECID are passed through as given and may be null.
    if (ERROR_SSO_ACCESS_DENIED.equalsIgnoreCase(req.getParameter(ERROR_PARAM))) {
      params.add(MESSAGE_SUBSTITUTION, req.getParameter(ERROR_MESSAGE));
      params.add(ERROR_ECID, req.getParameter(ERROR_ECID));
    }
    // Rendering completes into a string before the content type is set and the writer is obtained.
    StringReader text = new StringReader(signInForm.render(params.build()));
    resp.setContentType("text/html");
    streams.copy(text, resp.getWriter());
    // Commits the response after the copy.
    resp.flushBuffer();
  }

  /***
   * Get the landingpage template. This can be localized.
   */
  private TashTemplate getLandingPageTemplate(TashResources resources, HttpServletRequest req) throws IOException {
    // get template
    return resources.template(TEMPLATE_FILENAME);
  }

  private void resource(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // HTML resource paths get the CSP nonce template parameter applied to the request before the
    // handler serves the file.
    if (BrowserSecurityResponseFilter.isHtmlResourcePath(req.getPathInfo())) {
      BrowserSecurityResponseFilter.applyCspNonceTemplateParameter(req);
    }
    httpResources.service(req, resp);
  }
}
