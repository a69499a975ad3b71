/*
 * Builds the JSON documents for two well-known discovery endpoints: protected-resource metadata
 * for a request path, and authorization-server metadata for an issuer path. For a
 * protected-resource lookup, the fixed MCP path is answered first from global settings. Any other
 * path is resolved through WellKnownProtectedResourceResolver, filtered by the route's
 * authentication schemes and by rejected OAuth paths, and then given internal and external
 * authorization servers taken from pool configuration or the database JWT profile view. For an
 * issuer lookup, a synthetic GET request is built for the issuer path and resolved through tenant
 * mappings to a database mapping, and the issuer is accepted only if its public context path
 * equals the requested path. Failed checks yield null instead of a document, and absolute URLs are
 * built from the incoming request's scheme, host and port.
 */
package oracle.dbtools.standalone;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.http.dispatch.HasRouteAuthenticationSchemes;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;

class WellKnownMetadataService {

  /**
   * The three queries read the same view with fewer and fewer columns, and jwtProfileRow tries
   * them in this order, from widest to narrowest.
   */
  private static final String USER_JWT_PROFILE_WITH_AUTH_SERVER_AND_ROLE =
    """
      select issuer, audience, jwk_url, role_claim_name, authorization_server_url
        from ords_metadata.user_ords_jwt_profile
      """;

  private static final String USER_JWT_PROFILE_WITH_ROLE =
    """
      select issuer, audience, jwk_url, role_claim_name
        from ords_metadata.user_ords_jwt_profile
      """;

  private static final String USER_JWT_PROFILE =
    """
      select issuer, audience, jwk_url
        from ords_metadata.user_ords_jwt_profile
      """;

  /**
   * S256 is the only PKCE code challenge method advertised in authorization-server metadata.
   */
  private static final String CODE_CHALLENGE_METHOD_S256 = "S256";
  /**
   * For a direct mapping with no role claim configured, a privilege whose name starts with this
   * prefix does not count as bearer protection.
   */
  private static final String SYNTHETIC_DIRECT_PRIVILEGE_PREFIX = "oracle.dbtools.privilege.";
  private static final String IMPLICIT_GRANT_ENABLED = "security.oauth.implicitGrantEnabled";
  /**
   * Paths relative to the resolved route that never get protected-resource metadata: the two token
   * paths match exactly or with one trailing slash, and the PAR path matches itself and anything
   * below PAR_PATH_PREFIX.
   */
  private static final String OAUTH_TOKEN_PATH = "/oauth/token";
  private static final String OAUTH2_TOKEN_PATH = "/oauth2/token";
  private static final String PAR_PATH = "/_/par";
  private static final String PAR_PATH_PREFIX = "/_/par/";

  /**
   * Receives warnings for database, routing and settings failures, whose messages are otherwise
   * swallowed as null results.
   */
  private final Log log;
  /**
   * Gives the ORDS context path and servlet context attributes, from which the application context
   * and the MCP feature flag are read; when it is null, issuer lookup and MCP lookup yield null.
   */
  private final ServletContextHandler ordsContext;
  private final WellKnownProtectedResourceResolver resolver;

  WellKnownMetadataService(Log log, ServletContextHandler ordsContext) {
    this(log, ordsContext, null);
  }

  /**
   * With a null probe the resolver uses its two-argument constructor, so the shorter constructor
   * here and this one with a null probe build the same resolver.
   */
  WellKnownMetadataService(Log log, ServletContextHandler ordsContext, WellKnownProtectedResourceResolver.DispatchProbe dispatchProbe) {
    this.log = log;
    this.ordsContext = ordsContext;
    this.resolver = dispatchProbe == null ? new WellKnownProtectedResourceResolver(log, ordsContext)
      : new WellKnownProtectedResourceResolver(log, ordsContext, dispatchProbe);
  }

  /**
   * Returns null when the path cannot be resolved, when the route does not accept bearer or ANY
   * authentication, when the path is a token or PAR endpoint, or when no metadata state can be
   * found. Otherwise it returns a document with resource, bearer_methods_supported and, when
   * present, authorization_servers.
   */
  JsonObject protectedResourceMetadata(HttpServletRequest request, String resourcePath) {
    // The MCP path is checked before general resolution, so a configured MCP server always wins
    // for /mcp.
    JsonObject mcpMetadata = mcpProtectedResourceMetadata(request, resourcePath);
    if (mcpMetadata != null) {
      return mcpMetadata;
    }

    WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved = resolver.resolve(request, resourcePath);
    if (resolved == null) {
      return null;
    }
    if (!routeAllowsProtectedResourceDiscovery(resolved.dispatchScore())) {
      return null;
    }
    if (isRejectedProtectedResourcePath(resolved.relativePath())) {
      return null;
    }

    MetadataState metadataState = resolveMetadataState(resolved);
    if (metadataState == null) {
      return null;
    }

    // Insertion order puts the internal server before the external one, and if both URLs are equal
    // the set keeps a single entry.
    LinkedHashSet<String> authorizationServers = new LinkedHashSet<>();
    String publicContextPath = canonicalPath(resolved.publicContextPath());
    String internalAuthorizationServer = absoluteUrl(request, publicContextPath, null);
    // The internal server is listed only when the mapping has a schema outside the ORDS root
    // context, and it is left out when the route accepts only BEARER and an external server is
    // configured.
    if (hasInternalAuthorizationServer(resolved.mapping(), publicContextPath)
      && !shouldUseExternalOnlyAuthorizationServer(resolved.dispatchScore(), metadataState.externalAuthorizationServer())) {
      authorizationServers.add(internalAuthorizationServer);
    }
    if (metadataState.externalAuthorizationServer() != null) {
      authorizationServers.add(metadataState.externalAuthorizationServer());
    }
    // Only DIRECT-schema mappings may produce a document without authorization_servers; any other
    // mapping with no server gives null.
    if (authorizationServers.isEmpty() && !canOmitAuthorizationServers(resolved)) {
      return null;
    }

    String resource = absoluteUrl(request, "/" + trimLeadingSlash(resolved.syntheticRequest().getRequestURI()), request.getQueryString());
    JsonObjectBuilder json = Json.createObjectBuilder()
      .add("resource", resource)
      .add("bearer_methods_supported", Json.createArrayBuilder().add("header"));

    if (!authorizationServers.isEmpty()) {
      json.add("authorization_servers", toJsonArray(authorizationServers));
    }

    return json.build();
  }

  /**
   * Answers only for the /mcp path, and only when the MCP feature is on and the MCP JWT profile
   * has a non-blank issuer, audience and JWK URL.
   */
  private JsonObject mcpProtectedResourceMetadata(HttpServletRequest request, String resourcePath) {
    if (!isMcpProtectedResourcePath(resourcePath)) {
      return null;
    }

    SecureConfiguration globalSettings = mcpGlobalSettings();
    if (globalSettings == null || !mcpFeatureEnabled(globalSettings)) {
      return null;
    }

    if (!configured(globalSettings.get("mcp.security.jwt.profile.issuer"))
      || !configured(globalSettings.get("mcp.security.jwt.profile.audience"))
      || !configured(globalSettings.get("mcp.security.jwt.profile.jwk.url"))) {
      return null;
    }

    // The resource URL is /mcp at the host root, built without the ORDS context path.
    JsonObjectBuilder json = Json.createObjectBuilder()
      .add("resource", absoluteUrl(request, "/mcp", null))
      .add("bearer_methods_supported", Json.createArrayBuilder().add("header"))
      .add("scopes_supported", Json.createArrayBuilder().add("urn:oracle:dbtools:ords:mcpserver:all"))
      .add("resource_name", "ORDS MCP Server");

    String authorizationServer = globalSettings.get("mcp.security.jwt.profile.authorization.server.url");
    if (configured(authorizationServer)) {
      json.add("authorization_servers", Json.createArrayBuilder().add(authorizationServer));
    }

    return json.build();
  }

  /**
   * An issuer path with a trailing slash is rejected outright, so only the canonical form without
   * the slash is served.
   */
  JsonObject authorizationServerMetadata(HttpServletRequest request, String issuerPath) {
    if (issuerPath.endsWith("/")) {
      return null;
    }

    ResolvedIssuer resolved = resolveIssuer(request, trimLeadingSlash(issuerPath));
    if (resolved == null) {
      return null;
    }

    // The issuer is the absolute URL of the public context path without a trailing slash, and the
    // three endpoints are that issuer with fixed suffixes appended.
    String issuer = absoluteUrl(request, canonicalPath(resolved.publicContextPath()), null);
    JsonArrayBuilder responseTypesSupported = Json.createArrayBuilder()
      .add("code");
    JsonArrayBuilder grantTypesSupported = Json.createArrayBuilder()
      .add("authorization_code")
      .add("client_credentials")
      .add("refresh_token");
    // Only when implicit grant is enabled in the target pool's configuration are "token" and
    // "implicit" added to the lists.
    if (implicitGrantEnabled(resolved.mapping())) {
      responseTypesSupported.add("token");
      grantTypesSupported.add("implicit");
    }

    return Json.createObjectBuilder()
      .add("issuer", issuer)
      .add("authorization_endpoint", issuer + "/oauth/auth")
      .add("token_endpoint", issuer + "/oauth/token")
      .add("revocation_endpoint", issuer + "/oauth/reset")
      .add("response_types_supported", responseTypesSupported)
      .add("grant_types_supported", grantTypesSupported)
      .add("code_challenge_methods_supported", Json.createArrayBuilder().add(CODE_CHALLENGE_METHOD_S256))
      .add("token_endpoint_auth_methods_supported", Json.createArrayBuilder()
        .add("client_secret_basic")
        .add("none"))
      .build();
  }

  /**
   * Mappings with no target give null; DIRECT-schema mappings are judged from pool configuration
   * only, and all others also consult the database.
   */
  private MetadataState resolveMetadataState(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
    if (resolved.mapping() == null || resolved.mapping().target() == null) {
      return null;
    }
    if (SchemaType.DIRECT.equals(resolved.mapping().id().schemaType())) {
      return resolveDirectMetadataState(resolved);
    }

    return resolveDatabaseMetadataState(resolved);
  }

  private MetadataState resolveDatabaseMetadataState(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
    // Pool settings take precedence: when the pool's issuer, audience and JWK URL are all set, its
    // authorization server URL is used, even if that URL is null.
    SecureConfiguration targetConfiguration = resolved.mapping().target().conf();
    PoolJWTProfile targetJwtProfile = poolJwtProfile(targetConfiguration);
    // The connection is closed by try-with-resources; a null connection gives null state, not an
    // empty one.
    try (Connection connection = resolved.mapping().target().getConnection()) {
      if (connection == null) {
        return null;
      }

      JWTProfileRow jwtProfile = jwtProfileRow(connection);
      boolean poolConfigured = targetJwtProfile.isConfigured();

      String externalAuthorizationServer = poolConfigured ? targetJwtProfile.authorizationServerUrl()
        : jwtProfile != null ? jwtProfile.authorizationServerUrl() : null;
      return new MetadataState(externalAuthorizationServer);
    } catch (SQLException e) {
      log.warning("Could not resolve well-known metadata: %s".formatted(e.getMessage()));
      return null;
    } catch (RuntimeException e) {
      log.warning("Could not resolve well-known metadata: %s".formatted(e.getMessage()));
      return null;
    }
  }

  /**
   * Needs no connection: a DIRECT mapping is described only when its pool JWT profile is
   * configured and the route's constraint counts as bearer-protected.
   */
  private MetadataState resolveDirectMetadataState(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
    SecureConfiguration targetConfiguration = resolved.mapping().target().conf();
    PoolJWTProfile targetJwtProfile = poolJwtProfile(targetConfiguration);
    if (!targetJwtProfile.isConfigured()) {
      return null;
    }
    if (!isDirectBearerProtected(resolved.authorizationConstraint(), targetJwtProfile.roleClaimName())) {
      return null;
    }

    return new MetadataState(targetJwtProfile.authorizationServerUrl());
  }

  private boolean canOmitAuthorizationServers(WellKnownProtectedResourceResolver.ResolvedProtectedResource resolved) {
    // This relies on mapping() being non-null, which resolveMetadataState has already checked
    // before this is called.
    return resolved != null && SchemaType.DIRECT.equals(resolved.mapping().id().schemaType());
  }

  private boolean isRejectedProtectedResourcePath(String relativePath) {
    return isExactOrTrailingSlash(relativePath, OAUTH_TOKEN_PATH)
      || isExactOrTrailingSlash(relativePath, OAUTH2_TOKEN_PATH)
      || PAR_PATH.equals(relativePath)
      || relativePath.startsWith(PAR_PATH_PREFIX);
  }

  /**
   * For example, "/oauth/token/" matches "/oauth/token", but "/oauth/token/x" does not.
   */
  private boolean isExactOrTrailingSlash(String actualPath, String canonicalPath) {
    return canonicalPath.equals(actualPath) || (canonicalPath + "/").equals(actualPath);
  }

  // Falls back to narrower queries when columns (ORA-00904) or the view (ORA-00942) are missing
  private JWTProfileRow jwtProfileRow(Connection connection) throws SQLException {
    // Only the first row is read; a query that succeeds with no rows returns null and does not try
    // the narrower queries.
    try {
      try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE_WITH_AUTH_SERVER_AND_ROLE);
        ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return new JWTProfileRow(
            rs.getString("issuer"),
            rs.getString("audience"),
            rs.getString("jwk_url"),
            rs.getString("role_claim_name"),
            rs.getString("authorization_server_url"));
        }
        return null;
      }
    } catch (SQLException e) {
      // Any error code other than 904 or 942 is rethrown, and resolveDatabaseMetadataState then
      // logs it and yields null.
      if (e.getErrorCode() != 904 && e.getErrorCode() != 942) {
        throw e;
      }
      try {
        try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE_WITH_ROLE);
          ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            return new JWTProfileRow(
              rs.getString("issuer"),
              rs.getString("audience"),
              rs.getString("jwk_url"),
              rs.getString("role_claim_name"),
              null);
          }
          return null;
        }
      } catch (SQLException fallback) {
        // Errors from the third, narrowest query are not caught here and reach the caller
        // unchanged.
        if (fallback.getErrorCode() != 904 && fallback.getErrorCode() != 942) {
          throw fallback;
        }
        try (PreparedStatement ps = connection.prepareStatement(USER_JWT_PROFILE);
          ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            return new JWTProfileRow(
              rs.getString("issuer"),
              rs.getString("audience"),
              rs.getString("jwk_url"),
              null,
              null);
          }
          return null;
        }
      }
    }
  }

  /**
   * A null configuration gives an all-null profile, which reports itself as not configured.
   */
  static PoolJWTProfile poolJwtProfile(SecureConfiguration configuration) {
    if (configuration == null) {
      return PoolJWTProfile.empty();
    }

    return new PoolJWTProfile(
      configuration.get("security.jwt.profile.issuer"),
      configuration.get("security.jwt.profile.audience"),
        configuration.get("security.jwt.profile.jwk.url"),
        configuration.get("security.jwt.profile.role.claim.name"),
        configuration.get("security.jwt.profile.authorization.server.url"));
  }

  /**
   * Resolution steps run in order: application context, TenantMappings service, synthetic request,
   * tenant mapping, database request, schema-resolved mapping, and finally the path and issuer
   * checks. Each missing step gives null.
   */
  private ResolvedIssuer resolveIssuer(HttpServletRequest request, String issuerPath) {
    ApplicationContext applicationContext = applicationContext();
    if (applicationContext == null) {
      return null;
    }
    Services services = applicationContext.services();
    TypeQualifier<TenantMappings> tenantMappingsType = TypeQualifier.provides(TenantMappings.class);
    // Availability is checked before acquire, so a missing TenantMappings service gives null
    // instead of a failed lookup.
    if (!services.canProvide(tenantMappingsType)) {
      return null;
    }

    HttpServletRequest syntheticRequest = syntheticIssuerRequest(request, issuerPath);
    if (syntheticRequest == null) {
      return null;
    }

    TenantMappings tenantMappings = services.acquire(TenantMappings.class);
    if (tenantMappings == null) {
      return null;
    }

    try {
      Optional<TenantMapping> tenantMapping = tenantMappings.mapping(tenantMappings.id(syntheticRequest), true);
      // Only database tenant mappings can supply an issuer; any other mapping type gives null.
      if (tenantMapping.isEmpty() || !(tenantMapping.get() instanceof DatabaseTenantMappingBase dbMapping)) {
        return null;
      }

      DatabaseTenantMappingBase.ResolvedDatabaseRequest resolvedRequest = dbMapping.resolveRequest(syntheticRequest);
      if (resolvedRequest == null || resolvedRequest.mapping() == null || resolvedRequest.request() == null) {
        return null;
      }

      DatabaseURLMapping resolvedMapping = WellKnownProtectedResourceResolver.schemaResolvedMapping(resolvedRequest.mapping(), resolvedRequest.request());
      if (resolvedMapping == null || resolvedMapping.target() == null) {
        return null;
      }

      // When the first mapping had no schema and the schema-resolved one does, the request is
      // rewritten by the resolved mapper, so its context path includes the schema segment.
      HttpServletRequest resolvedIssuerRequest = requiresIssuerRemap(resolvedRequest.mapping(), resolvedMapping)
        ? resolvedMapping.mapper().modified(resolvedRequest.request()) : resolvedRequest.request();
      String publicContextPath = canonicalPath(resolvedIssuerRequest.getContextPath());
      String requestedIssuerPath = canonicalPath("/" + trimLeadingSlash(issuerPath));
      // Matching is exact after canonicalization; for example, issuer path "ords/hr" becomes
      // "/ords/hr" and matches a context path of "/ords/hr/", but it does not match
      // "/ords/hr/sub".
      if (publicContextPath == null || publicContextPath.isEmpty() || !publicContextPath.equals(requestedIssuerPath)) {
        return null;
      }
      // Also requires an ORDS-enabled schema type, on top of the internal-server conditions.
      if (!hasOrdsManagedAuthorizationIssuer(resolvedMapping, publicContextPath)) {
        return null;
      }

      return new ResolvedIssuer(publicContextPath, resolvedMapping);
    } catch (IOException | RuntimeException e) {
      log.warning("Could not resolve authorization server route: %s".formatted(e.getMessage()));
      return null;
    }
  }

  /**
   * A remap is needed only when the two mappings are distinct objects, both ids are present, and
   * the schema goes from absent to present.
   */
  private boolean requiresIssuerRemap(DatabaseURLMapping initialMapping, DatabaseURLMapping resolvedMapping) {
    if (initialMapping == null || resolvedMapping == null || initialMapping == resolvedMapping
      || initialMapping.id() == null || resolvedMapping.id() == null) {
      return false;
    }

    return initialMapping.id().schema() == null && resolvedMapping.id().schema() != null;
  }

  /**
   * Maps the issuer path onto the ORDS context; for example, with context "/ords", issuer
   * "ords/hr" becomes "/ords/hr/" and pathInfo "/hr/". With context "/", the whole path is the
   * pathInfo, and an issuer outside the context gives null.
   */
  private HttpServletRequest syntheticIssuerRequest(HttpServletRequest request, String issuerPath) {
    String contextPath = ordsContextPath();
    if (contextPath == null) {
      return null;
    }

    String normalizedIssuerPath = "/" + trimLeadingSlash(issuerPath);
    if (!normalizedIssuerPath.endsWith("/")) {
      normalizedIssuerPath = normalizedIssuerPath + "/";
    }

    String pathInfo;
    if ("/".equals(contextPath)) {
      pathInfo = normalizedIssuerPath;
    } else if (normalizedIssuerPath.equals(contextPath)) {
      pathInfo = "/";
    } else if (normalizedIssuerPath.startsWith(contextPath + "/")) {
      pathInfo = normalizedIssuerPath.substring(contextPath.length());
    } else {
      return null;
    }

    // The base URL uses the caller's scheme, host and port, so the synthetic request resolves as
    // if sent to the same server.
    URI base = URI.create(absoluteUrl(request, "/".equals(contextPath) ? "/" : contextPath, null));
    return new SyntheticRequest(
      "GET",
      base,
      pathInfo,
      StreamCopy.emptyStream(),
      new String[0]);
  }

  /**
   * Dispatch scores that do not report schemes, including null, and routes with no schemes listed
   * are allowed; otherwise at least one scheme must be ANY or BEARER.
   */
  private boolean routeAllowsProtectedResourceDiscovery(Object dispatchScore) {
    if (!(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
      return true;
    }

    List<HTTPAuthenticationScheme> authSchemes = ((HasRouteAuthenticationSchemes)dispatchScore).authenticationSchemes();
    if (NullOrEmpty.nullOrEmpty(authSchemes)) {
      return true;
    }

    for (HTTPAuthenticationScheme authScheme : authSchemes) {
      if (HTTPAuthenticationScheme.ANY.equals(authScheme) || HTTPAuthenticationScheme.BEARER.equals(authScheme)) {
        return true;
      }
    }

    return false;
  }

  /**
   * True only when an external server exists and every listed scheme is BEARER; a mix such as
   * BEARER plus ANY keeps the internal server.
   */
  private boolean shouldUseExternalOnlyAuthorizationServer(Object dispatchScore, String externalAuthorizationServer) {
    if (externalAuthorizationServer == null || !(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
      return false;
    }

    List<HTTPAuthenticationScheme> authSchemes = ((HasRouteAuthenticationSchemes)dispatchScore).authenticationSchemes();
    return !NullOrEmpty.nullOrEmpty(authSchemes)
      && authSchemes.stream().allMatch(HTTPAuthenticationScheme.BEARER::equals);
  }

  /**
   * With a role claim configured, roles ["SQL Developer"] give false, while no roles, or any other
   * role, give true. Without a role claim, any privilege whose name lacks the synthetic prefix
   * counts.
   */
  private boolean isDirectBearerProtected(AuthorizationConstraint constraint, String roleClaimName) {
    if (!(constraint instanceof PrivilegeConstraint privilege)) {
      return false;
    }

    List<String> roles = roles(privilege.roles());
    if (roleClaimName != null) {
      return roles.isEmpty() || roles.stream().anyMatch(role -> !"SQL Developer".equals(role));
    }

    return !isSyntheticPrivilegeName(privilege.name());
  }

  /**
   * The internal server is not offered for the ORDS root context itself, for DIRECT schema types,
   * or for mappings without a schema.
   */
  private boolean hasInternalAuthorizationServer(DatabaseURLMapping mapping, String publicContextPath) {
    if (mapping == null || mapping.target() == null || publicContextPath == null) {
      return false;
    }

    if (publicContextPath.equals(canonicalPath(ordsContextPath()))) {
      return false;
    }

    if (SchemaType.DIRECT.equals(mapping.id().schemaType())) {
      return false;
    }

    return mapping.id().schema() != null;
  }

  private boolean hasOrdsManagedAuthorizationIssuer(DatabaseURLMapping mapping, String publicContextPath) {
    return hasInternalAuthorizationServer(mapping, publicContextPath)
      && mapping.id().schemaType().isOrdsEnabled();
  }

  /**
   * Boolean.parseBoolean treats a null or missing value, or anything other than "true" in any
   * case, as false.
   */
  private boolean implicitGrantEnabled(DatabaseURLMapping mapping) {
    if (mapping == null || mapping.target() == null) {
      return false;
    }

    SecureConfiguration configuration = mapping.target().conf();
    return Boolean.parseBoolean(configurationValue(configuration, IMPLICIT_GRANT_ENABLED));
  }

  /**
   * An empty or null context path from the handler is reported as "/", which callers treat as the
   * root.
   */
  private String ordsContextPath() {
    if (ordsContext == null) {
      return null;
    }

    String contextPath = ordsContext.getContextPath();
    return contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
  }

  /**
   * Removes a single trailing slash and keeps the root; for example, "/ords/" becomes "/ords" and
   * "/" stays "/".
   */
  private String canonicalPath(String path) {
    if (path == null) {
      return null;
    }
    if ("/".equals(path)) {
      return path;
    }
    return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
  }

  private boolean isSyntheticPrivilegeName(String privilegeName) {
    return privilegeName != null && privilegeName.startsWith(SYNTHETIC_DIRECT_PRIVILEGE_PREFIX);
  }

  /**
   * The APPLICATION_CONTEXT attribute is tried first; the injectable-instances attribute is the
   * fallback, used only when it holds an available SharedApplicationContextReference.
   */
  private ApplicationContext applicationContext() {
    if (ordsContext == null || ordsContext.getServletContext() == null) {
      return null;
    }

    Object context = ordsContext.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    if (context instanceof ApplicationContext) {
      return (ApplicationContext)context;
    }

    Object explicit = ordsContext.getServletContext().getAttribute("application.context.injectable.instances");
    if (!(explicit instanceof Instances)) {
      return null;
    }

    InstanceProvider<SharedApplicationContextReference> provider = ((Instances) explicit).select(SharedApplicationContextReference.class);
    if (!provider.isAvailable()) {
      return null;
    }

    SharedApplicationContextReference reference = provider.get();
    return reference == null ? null : reference.get();
  }

  private String absoluteUrl(HttpServletRequest request, String rawPath, String rawQuery) {
    UriRequest uri = UriRequest.uriRequest(request);
    String scheme = uri.getScheme();
    int port = uri.getServerPort();
    boolean standardPort = ("http".equalsIgnoreCase(scheme) && port == 80)
      || ("https".equalsIgnoreCase(scheme) && port == 443);

    StringBuilder absolute = new StringBuilder();
    absolute.append(scheme).append("://").append(uri.getServerName());
    if (!standardPort) {
      absolute.append(':').append(port);
    }
    absolute.append(rawPath);
    if (rawQuery != null && !rawQuery.isEmpty()) {
      absolute.append('?').append(rawQuery);
    }
    return absolute.toString();
  }

  /**
   * Removes at most one leading slash, so "//a" becomes "/a".
   */
  private String trimLeadingSlash(String value) {
    return value.startsWith("/") ? value.substring(1) : value;
  }

  /**
   * Null entries are skipped, so a null external server never appears in the array.
   */
  private JsonArrayBuilder toJsonArray(Iterable<String> values) {
    JsonArrayBuilder array = Json.createArrayBuilder();
    for (String value : values) {
      if (value != null) {
        array.add(value);
      }
    }
    return array;
  }

  private boolean configured(String value) {
    return value != null && !value.isBlank();
  }

  /**
   * Accepts "mcp", "/mcp" and "/mcp/", but not sub-paths such as "/mcp/tools".
   */
  private boolean isMcpProtectedResourcePath(String resourcePath) {
    return "/mcp".equals(canonicalPath("/" + trimLeadingSlash(resourcePath)));
  }

  private SecureConfiguration mcpGlobalSettings() {
    ApplicationContext applicationContext = applicationContext();
    if (applicationContext == null) {
      return null;
    }

    Services services = applicationContext.services();
    if (services == null) {
      return null;
    }

    // An IOException from reading the global settings is logged and turned into null, which
    // disables MCP metadata.
    ConfigurationContext configurationContext = services.acquire(ConfigurationContext.class);
    if (configurationContext == null) {
      return null;
    }

    try {
      return configurationContext.globalSettings();
    } catch (IOException e) {
      log.warning("Could not read MCP global settings: %s".formatted(e.getMessage()));
      return null;
    }
  }

  /**
   * The servlet init parameter, when present, overrides the global setting entirely; if neither is
   * set, the feature is off.
   */
  private boolean mcpFeatureEnabled(SecureConfiguration globalSettings) {
    if (ordsContext != null) {
      String servletSetting = ordsContext.getInitParameter("feature.mcp");
      if (servletSetting != null) {
        return Boolean.parseBoolean(servletSetting);
      }
    }

    return globalSettings != null && Boolean.parseBoolean(globalSettings.get("feature.mcp", "false"));
  }

  private String configurationValue(SecureConfiguration configuration, String key) {
    return configuration == null ? null : configuration.get(key);
  }

  /**
   * Drops null and blank roles and removes duplicates while keeping the first-seen order; null
   * input gives an empty list.
   */
  private List<String> roles(Iterable<String> input) {
    LinkedHashSet<String> roles = new LinkedHashSet<>();
    if (input == null) {
      return List.of();
    }
    for (String role : input) {
      if (role != null && !role.isBlank()) {
        roles.add(role);
      }
    }
    return List.copyOf(roles);
  }

  private record ResolvedIssuer(String publicContextPath, DatabaseURLMapping mapping) {}
  /**
   * Fields that the narrower fallback queries do not select are null.
   */
  private record JWTProfileRow(String issuer, String audience, String jwkUrl, String roleClaimName, String authorizationServerUrl) {}
  private record MetadataState(String externalAuthorizationServer) {}

  /**
   * Values are read from the pool configuration keys under "security.jwt.profile".
   */
  record PoolJWTProfile(String issuer, String audience, String jwkUrl, String roleClaimName,
      String authorizationServerUrl) {
    /**
     * Only null checks are used here, so blank strings count as configured; the role claim name
     * and authorization server URL are optional.
     */
    boolean isConfigured() {
      return issuer != null && audience != null && jwkUrl != null;
    }

    static PoolJWTProfile empty() {
      return new PoolJWTProfile(null, null, null, null, null);
    }
  }
}
