/*
 * Renders the sign-in page and serves its static assets under /sign-in/, dispatching on which of
 * the two path templates matched. For the form, getSignInTemplate picks an HTML template by
 * matching the "r" referral parameter against templatesMap and records the chosen key in
 * signInName. signInForm then reads that name both as a template parameter and to decide whether
 * to offer an SSO redirect, so the template must be chosen before the parameters are built.
 * Session data such as the CSRF token, user id and status message comes from SignInFlow.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.secure.BrowserSecurityResponseFilter;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides
@Dispatches({
		@PathTemplate(name = "index", value = "/sign-in/", browserSecurity=BrowserSecurityPolicy.AUTH_ENTRY),
		@PathTemplate(name = "resources", value = "/sign-in/:resource*", browserSecurity=BrowserSecurityPolicy.AUTH_ENTRY)
})
public class SignInForm extends HttpServlet {
	// Resources are rooted at "sign-in/" and served under the "sign-in" base path. A missing
	// "security.sso.redirect" value becomes an empty string, which later turns SSO off.
	@Inject
    SignInForm(Log log, LocalePreference locale, PathTemplates pathTemplates, SignInFlow status, IOStreams streams, ClassLoaderResources resources, TashTemplates templates, HttpResources httpResources,
               ResourceModulePatterns routes, @Optional @Named("security.sso.redirect") String redirectURI)
    {
    	this.log = log;
    	this.status = status;
    	this.pathTemplates = pathTemplates;
    	this.routes = routes;
    	this.resources = ResourcesContainer.builder(resources).base("sign-in/").build();
    	this.httpResources = httpResources.serve(this.resources).basePath("sign-in").build();
    	this.streams = streams;
        this.redirectURI = redirectURI != null ? redirectURI : "";
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
    	// Only "index" renders the form; any other match, in practice ":resource*", is served as a
    	// static resource.
    	PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    	switch (match.name()) {
			case "index":
				signInForm(req, resp);
				break;

			default:
				resource(req, resp);
				break;
		}
    }

    // For a path ending in "success" this gathers the pending status message and its lowercased
    // type, both empty when there is none, and passes them with the request to the CSP nonce
    // helper. Other HTML resource paths only get the nonce applied. Every path is then served by
    // httpResources.
    private void resource(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
		String pathInfo = req.getPathInfo();
		if (pathInfo != null && pathInfo.endsWith("success")) {
		 Map<String, Object> params = new HashMap<>();
	     StatusMessage msg = status.state(req).message();
	     if (msg != null) {
	         params.put("msg", msg.toString(Localization.choose(req).locale()));
	         params.put("msg_type", msg.type().toString().toLowerCase());
	     }
	     else {
	         params.put("msg", "");
	         params.put("msg_type", "");
	     }
         BrowserSecurityResponseFilter.applyCspNonceTemplateParameters(req, params);
		}
		else if (BrowserSecurityResponseFilter.isHtmlResourcePath(pathInfo)) {
			BrowserSecurityResponseFilter.applyCspNonceTemplateParameter(req);
		}
		httpResources.service(req, resp);
	}

	private void signInForm(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		SignInState state = status.state(req);
		Localization l8n = Localization.choose(req);
		Resources resources = l8n.resources(this.resources);
        TashResources templates = new TashResources(log, resources);
        // This call sets signInName, which the "signInName" parameter and
        // isDbActionsSignInTemplate read below, so it must stay ahead of them.
        TashTemplate signInForm = getSignInTemplate(templates, req);

		StatusMessage msg = state.message();
        // The same token goes out both as a response header and as the "csrf" template parameter.
        resp.setHeader("CSRF-Token", state.csrf());
		AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
        params.add("signInName", signInName);
        params.add("contextPath", getContextPath(req));
        params.add("csrf", state.csrf());
        params.add("cspNonce", BrowserSecurityResponseFilter.cspNonce(req));
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        MultiMap<String, String> parameterMap = match.parameters();
        // A null parameter map means no query parameters were matched, so SSO and the cache header
        // are both skipped.
        boolean containsRequestParameters = parameterMap != null;
        // SSO redirect is only offered on the Database Actions sign-in template
        boolean ssoEnabledForThisTemplate = redirectURI.length() > 0 && isDbActionsSignInTemplate();
        // SSO needs a configured redirect, the Database Actions template and a non-empty "r". For
        // example, redirect "/sso/login", context "/ords" and r "_sdw/" give
        // "/sso/login?r=%2Fords%2F_sdw%2F". Every other case sets an empty "sso_redirect".
        if (ssoEnabledForThisTemplate && containsRequestParameters) {
                String referral = parameterMap.get("r");
                if(referral != null && referral.length() > 0){
                    String contextPath = req.getContextPath();
                    // if ${sso.redirect} contains "?"
                    // this might need to be added explicitly in redirectURI;
                    StringBuilder ssoRedirect = new StringBuilder();
                    ssoRedirect.append(redirectURI);
                    ssoRedirect.append("?r=");
                    ssoRedirect.append(URLEncoder.encode(contextPath + "/" + referral, StandardCharsets.UTF_8));
                    params.add("sso_redirect", ssoRedirect.toString());
                }else{
                    params.add("sso_redirect", "");
                }
        }else{
            params.add("sso_redirect", "");
        }
		String userId = state.userId();
		if (userId != null) {
			params.add("userid", userId);
		}
		if (msg != null) {
			params.add("msg", msg.toString(l8n.locale()));
			params.add("msg_type", msg.type().toString().toLowerCase());
		}
		StringReader text = new StringReader(
		signInForm.render(params.build())
		);
		resp.setContentType("text/html");
		// The rendered page is buffered in a StringReader, so the content type and the SignInFlow
		// response handling run before any body is written.
		state.signInForm(resp);
		if (containsRequestParameters) {
			String referral = parameterMap.get("r");
			// String.matches tests the whole string, so only a referral exactly equal to
			// "_helper/" adds the no-cache header.
			if (referral != null && referral.matches("_helper/")) {
				resp.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
			}
		}
		streams.copy(text, resp.getWriter());
		resp.flushBuffer();
	}

    // Each templatesMap key is compiled as a route pattern and tested against the "r" referral.
    // The first key that matches supplies both the template file and signInName. Iteration follows
    // HashMap order, and keys sharing a file differ only in the name recorded.
    private TashTemplate getSignInTemplate(TashResources resources, HttpServletRequest req) throws IOException {
        TashTemplate signInTemplate = null;
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        MultiMap<String, String> parameterMap = match.parameters();

        if (parameterMap != null) {
            String referral = parameterMap.get("r");
            if(referral != null && referral.length() > 0){
                for (String key : templatesMap.keySet()) {
                    RoutePattern compiledPattern = routes.servicePattern("", key, 1);
                    RoutePatternMatch candidateMatches = compiledPattern.matches(referral);
                    if (candidateMatches != null) {
                        signInTemplate = resources.template(templatesMap.get(key));
                        signInName = key;
                        break;
                    }
                }
            }
        }
        // With no parameters, an empty referral or no matching key, the page falls back to
        // "sign-in.html" with the name "default".
        if (signInTemplate == null) {
            signInTemplate = resources.template("sign-in.html");
            signInName = "default";
        }
        return signInTemplate;
    }

	public static Map<String,String> templatesMap = new HashMap<>();
    static
    {
        templatesMap.put("_sdw/*","sdw-sign-in.html");
        templatesMap.put("_sdw/","sdw-sign-in.html");
        templatesMap.put("_/baas-console/*","sign-in.html");
        templatesMap.put("_/baas-console/","sign-in.html");
        templatesMap.put("_webui/*","webui-sign-in.html");
        templatesMap.put("_webui/","webui-sign-in.html");
        templatesMap.put("console/*","webui-sign-in.html");
        templatesMap.put("console/","webui-sign-in.html");
        templatesMap.put("_helper/","sign-in-helper.html");
    }
    private final HttpResourceHandler httpResources;

    private final Log log;
	private final ResourcesContainer resources;
	private final SignInFlow status;
	private final IOStreams streams;
	private final PathTemplates pathTemplates;
	private final ResourceModulePatterns routes;
	private final String redirectURI;
	private static final long serialVersionUID = 4343946279048091708L;
    // Holds the key of the last chosen template, or "default". It is written by getSignInTemplate
    // and read later in the same signInForm call.
    private String signInName;
    // Value added as Cache-Control only for the "_helper/" referral.
    private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";

    // This is the servlet context's path, not the request's. The SSO redirect in signInForm uses
    // req.getContextPath() instead.
    String getContextPath(HttpServletRequest request)
    {
        return request.getServletContext().getContextPath();
    }

    // True only for the two "_sdw" keys, which gate the SSO redirect.
    private boolean isDbActionsSignInTemplate() {
        return "_sdw/*".equals(signInName) || "_sdw/".equals(signInName);
    }
}
