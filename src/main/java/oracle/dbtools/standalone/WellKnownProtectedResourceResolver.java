/*
 * Decides whether a well-known protected-resource suffix names a reachable route that requires
 * authorization, and gathers the mapping, paths and constraint for it. resolve builds a synthetic
 * GET under the ordsContext context path and finds the tenant mapping through TenantMappings from
 * the servlet context's ApplicationContext. It resolves the database mapping, resolving the schema
 * when the mapping has none, and remaps the request when that adds a schema. A DispatchProbe, by
 * default probeDispatch, then runs the request through the mapping's filter and records the chosen
 * dispatcher's score and authorization constraint. Only a dispatchable, protected route yields a
 * ResolvedProtectedResource; any missing piece or caught failure gives null.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;

class WellKnownProtectedResourceResolver {
    private final Log log;
    private final ServletContextHandler ordsContext;
    /**
     * Replaceable dispatch step; when the constructor receives null it falls back to probeDispatch
     * on this instance.
     */
    private final DispatchProbe dispatchProbe;

    WellKnownProtectedResourceResolver(Log log, ServletContextHandler ordsContext) {
        this(log, ordsContext, null);
    }

    WellKnownProtectedResourceResolver(Log log, ServletContextHandler ordsContext, DispatchProbe dispatchProbe) {
        this.log = log;
        this.ordsContext = ordsContext;
        this.dispatchProbe = dispatchProbe != null ? dispatchProbe : this::probeDispatch;
    }

    ResolvedProtectedResource resolve(HttpServletRequest request, String resourcePath) {
        ApplicationContext applicationContext = applicationContext();
        if (applicationContext == null) {
            return null;
        }
        Services services = applicationContext.services();
        TypeQualifier<TenantMappings> tenantMappingsType = TypeQualifier.provides(TenantMappings.class);
        // Checked before acquiring, so a context without TenantMappings simply yields null.
        if (!services.canProvide(tenantMappingsType)) {
            return null;
        }
        // A null here means the resource path lies outside the context path.
        HttpServletRequest syntheticRequest = syntheticResourceRequest(request, resourcePath);
        if (syntheticRequest == null) {
            return null;
        }
        TenantMappings tenantMappings = services.acquire(TenantMappings.class);
        if (tenantMappings == null) {
            return null;
        }
        try {
            Optional<TenantMapping> tenantMapping =
                    tenantMappings.mapping(tenantMappings.id(syntheticRequest), true);
            // Only database-backed tenant mappings can be resolved further; any other kind yields
            // null.
            if (tenantMapping.isEmpty() || !(tenantMapping.get() instanceof DatabaseTenantMappingBase dbMapping)) {
                return null;
            }
            DatabaseTenantMappingBase.ResolvedDatabaseRequest resolvedRequest =
                    dbMapping.resolveRequest(syntheticRequest);
            if (resolvedRequest == null || resolvedRequest.mapping() == null || resolvedRequest.request() == null) {
                return null;
            }
            // A mapping without a schema is resolved against the request here; failure to resolve
            // one ends the lookup with null.
            DatabaseURLMapping resolvedMapping =
                    schemaResolvedMapping(resolvedRequest.mapping(), resolvedRequest.request());
            if (resolvedMapping == null || resolvedMapping.target() == null) {
                return null;
            }
            // Only when resolution added a schema that the first mapping lacked is the request
            // rewritten through the resolved mapping's mapper. Otherwise the request from
            // resolveRequest is used as is.
            HttpServletRequest dispatchRequest = requiresDiscoveryRemap(resolvedRequest.mapping(), resolvedMapping)
                    ? resolvedMapping.mapper().modified(resolvedRequest.request())
                    : resolvedRequest.request();
            // A trailing slash is trimmed, for example "/ords/hr/" becomes "/ords/hr". An empty
            // context or a null relative path rejects the resource.
            String publicContextPath = canonicalPath(dispatchRequest.getContextPath());
            String relativePath = normalizeRelativePath(dispatchRequest.getPathInfo(), resourcePath);
            if (publicContextPath == null || publicContextPath.isEmpty() || relativePath == null) {
                return null;
            }
            // Public routes and unmatched routes both return null; only routes with a real
            // authorization constraint are kept.
            ProbeResult probeResult = dispatchProbe.probe(dispatchRequest, resolvedMapping);
            if (probeResult == null
                    || probeResult.dispatchState() == null
                    || !probeResult.dispatchState().dispatchable()
                    || !probeResult.dispatchState().protectedRoute()) {
                return null;
            }
            return new ResolvedProtectedResource(
                    syntheticRequest,
                    publicContextPath,
                    relativePath,
                    resolvedMapping,
                    probeResult.dispatchScore(),
                    probeResult.authorizationConstraint());
        } catch (IOException | RuntimeException exception) {
            log.warning("Could not resolve well-known route: %s".formatted(exception.getMessage()));
            return null;
        }
    }

    /**
     * Returns true only for two distinct mappings with non-null ids where the schema went from
     * null to set.
     */
    private boolean requiresDiscoveryRemap(
            DatabaseURLMapping initialMapping,
            DatabaseURLMapping resolvedMapping) {
        if (initialMapping == null || resolvedMapping == null || initialMapping == resolvedMapping
                || initialMapping.id() == null || resolvedMapping.id() == null) {
            return false;
        }
        return initialMapping.id().schema() == null && resolvedMapping.id().schema() != null;
    }

    /**
     * Returns the mapping unchanged when it is null, has no target, or already names a schema.
     * Otherwise it returns the result of resolve, or null when that is not a DatabaseURLMapping or
     * the target is unavailable.
     */
    static DatabaseURLMapping schemaResolvedMapping(
            DatabaseURLMapping mapping,
            HttpServletRequest request) {
        if (mapping == null || mapping.target() == null || mapping.id().schema() != null) {
            return mapping;
        }
        try {
            Object resolved = mapping.resolve(request);
            return resolved instanceof DatabaseURLMapping databaseMapping ? databaseMapping : null;
        } catch (TargetNotAvailableException ignore) {
            // The schema could not be resolved, so there is no usable mapping.
            return null;
        }
    }

    /**
     * NOT_FOUND when there is no choice, no dispatcher, or a non-matching score. Otherwise the
     * route is PROTECTED or PUBLIC depending on whether a constraint exists.
     */
    DispatchState dispatchState(
            HttpServletRequest request,
            ChosenDispatcher<ServletRequest> chosen) {
        if (chosen == null || chosen.dispatcher() == null || !chosen.score().isMatch()) {
            return DispatchState.NOT_FOUND;
        }
        return protectedRoute(request, chosen.score()) ? DispatchState.PROTECTED : DispatchState.PUBLIC;
    }

    boolean protectedRoute(HttpServletRequest request, DispatchScore score) {
        return authorizationConstraint(request, score) != null;
    }

    /**
     * The score is attached under the dispatch-score attribute on a modified copy of the request
     * before RequestAuthorization is asked. A NullPrivilegeConstraint counts as no constraint and
     * becomes null.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request, DispatchScore score) {
        Services scope = ServletRequests.getInstance().services(request);
        RequestAuthorization auth = scope.acquire(RequestAuthorization.class);
        HttpServletRequest withScore = HttpRequests.getInstance().modify(request)
                .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score)
                .build();
        AuthorizationConstraint constraint = auth.authorizationConstraint(withScore);
        return constraint instanceof NullPrivilegeConstraint ? null : constraint;
    }

    /**
     * Runs the request through the mapping's filter as a real dispatch would, but stops at the
     * chooser instead of invoking the servlet.
     */
    private ProbeResult probeDispatch(HttpServletRequest request, DatabaseURLMapping mapping) {
        ApplicationContext applicationContext = applicationContext();
        if (applicationContext == null) {
            return ProbeResult.notFound();
        }
        Services applicationScope = applicationContext.services();
        DispatchableServletsChooser chooser;
        try {
            chooser = applicationScope.acquire(DispatchableServletsChooser.class);
        } catch (RuntimeException exception) {
            log.warning("Could not validate protected-resource dispatchability: %s".formatted(exception.getMessage()));
            return ProbeResult.notFound();
        }
        // A fresh ECID is stored on the request and used for a tracing context. That context lives
        // in a child scope, which try-with-resources closes after the probe.
        ECID ecid = ECID.random();
        request.setAttribute("oracle.dbtools.http.ecid", ecid);
        RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
        try (Services probeScope =
                     applicationScope.modify()
                             .set(RequestTracingContext.class, tracingContext)
                             .build("WellKnown Probe Scope")) {
            HttpServletRequest scopedRequest = ServletRequests.getInstance().services(request, probeScope);
            SyntheticHttpResponse response = HttpResponses.getInstance().response(scopedRequest);
            // A one-element array lets the anonymous chain publish its result. It stays notFound
            // if the mapping never calls the chain.
            ProbeResult[] result = new ProbeResult[] {ProbeResult.notFound()};
            FilterChain chain = new FilterChain() {
                @Override
                public void doFilter(ServletRequest filteredRequest, ServletResponse filteredResponse) {
                    // Uses the request as the mapping's filter delivers it, so the chooser and
                    // authorization see any changes the filter made.
                    ChosenDispatcher<ServletRequest> chosen = chooser.choose(filteredRequest);
                    DispatchScore dispatchScore = chosen == null ? null : chosen.score();
                    // A null choice gives a null score and constraint, alongside the NOT_FOUND
                    // state.
                    result[0] = new ProbeResult(
                            dispatchState((HttpServletRequest) filteredRequest, chosen),
                            dispatchScore,
                            dispatchScore == null
                                    ? null
                                    : authorizationConstraint((HttpServletRequest) filteredRequest, dispatchScore));
                }
            };
            mapping.doFilter(scopedRequest, response, chain);
            return result[0];
        } catch (Exception exception) {
            log.warning("Could not validate protected-resource dispatchability: %s".formatted(exception.getMessage()));
            return ProbeResult.notFound();
        }
    }

    /**
     * For example, with context "/ords", resource "ords/hr/emp" gives path info "/hr/emp",
     * resource "ords" gives "", and "other/x" gives null. A root context "/" keeps the whole
     * absolute path.
     */
    private HttpServletRequest syntheticResourceRequest(HttpServletRequest request, String resourcePath) {
        String contextPath = ordsContextPath();
        if (contextPath == null) {
            return null;
        }
        String absolutePath = "/" + trimLeadingSlash(resourcePath);
        String pathInfo;
        if ("/".equals(contextPath)) {
            pathInfo = absolutePath;
        } else if (absolutePath.equals(contextPath)) {
            pathInfo = "";
        } else if (absolutePath.startsWith(contextPath + "/")) {
            pathInfo = absolutePath.substring(contextPath.length());
        } else {
            return null;
        }
        String pathAndQuery = request.getQueryString() == null
                ? pathInfo
                : pathInfo + "?" + request.getQueryString();
        // Always a GET with an empty body; only the path and the original query are carried over.
        return new SyntheticRequest(
                "GET",
                externalBase(request, contextPath),
                pathAndQuery,
                StreamCopy.emptyStream(),
                new String[0]);
    }

    private URI externalBase(HttpServletRequest request, String contextPath) {
        String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        StringBuilder absolute = new StringBuilder();
        absolute.append(scheme).append("://").append(host);
        if (("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443)) {
            if ("/".equals(contextPath)) {
                absolute.append('/');
            } else {
                absolute.append(contextPath);
            }
        } else {
            if ("/".equals(contextPath)) {
                absolute.append(':').append(port).append('/');
            } else {
                absolute.append(':').append(port).append(contextPath);
            }
        }
        return URI.create(absolute.toString());
    }

    /**
     * Empty path info maps to "/" only when the resource ended with a slash: "ords/" gives "/"
     * while "ords" gives null, which makes resolve return null. Otherwise a leading slash is
     * ensured.
     */
    private String normalizeRelativePath(String pathInfo, String resourcePath) {
        if (pathInfo == null || pathInfo.isEmpty()) {
            return resourcePath.endsWith("/") ? "/" : null;
        }
        return pathInfo.startsWith("/") ? pathInfo : "/" + pathInfo;
    }

    /**
     * A null or empty context path is treated as the root "/".
     */
    private String ordsContextPath() {
        if (ordsContext == null) {
            return null;
        }
        String contextPath = ordsContext.getContextPath();
        if (contextPath == null || contextPath.isEmpty()) {
            return "/";
        }
        return contextPath;
    }

    /**
     * Returns null when the servlet context or its application-context attribute is missing or of
     * another type.
     */
    private ApplicationContext applicationContext() {
        if (ordsContext == null || ordsContext.getServletContext() == null) {
            return null;
        }
        Object context = ordsContext.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        return context instanceof ApplicationContext ? (ApplicationContext) context : null;
    }

    /**
     * Removes one trailing slash but leaves the root "/" intact.
     */
    private String canonicalPath(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1)
                : path;
    }

    private String trimLeadingSlash(String value) {
        return value.startsWith("/") ? value.substring(1) : value;
    }

    /**
     * Given the dispatch request and its resolved mapping, reports whether and how the route would
     * be dispatched.
     */
    interface DispatchProbe {
        ProbeResult probe(HttpServletRequest request, DatabaseURLMapping mapping);
    }

    /**
     * notFound carries NOT_FOUND with no score and no constraint.
     */
    record ProbeResult(
            DispatchState dispatchState,
            DispatchScore dispatchScore,
            AuthorizationConstraint authorizationConstraint) {
        static ProbeResult notFound() {
            return new ProbeResult(DispatchState.NOT_FOUND, null, null);
        }
    }

    /**
     * Only these three combinations are built here; protectedRoute is true only when dispatchable
     * is.
     */
    record DispatchState(boolean dispatchable, boolean protectedRoute) {
        static final DispatchState NOT_FOUND = new DispatchState(false, false);
        static final DispatchState PUBLIC = new DispatchState(true, false);
        static final DispatchState PROTECTED = new DispatchState(true, true);
    }

    /**
     * The four-argument constructor leaves the dispatch score and authorization constraint null.
     */
    record ResolvedProtectedResource(
            HttpServletRequest syntheticRequest,
            String publicContextPath,
            String relativePath,
            DatabaseURLMapping mapping,
            DispatchScore dispatchScore,
            AuthorizationConstraint authorizationConstraint) {
        ResolvedProtectedResource(
                HttpServletRequest syntheticRequest,
                String publicContextPath,
                String relativePath,
                DatabaseURLMapping mapping) {
            this(syntheticRequest, publicContextPath, relativePath, mapping, null, null);
        }
    }
}
