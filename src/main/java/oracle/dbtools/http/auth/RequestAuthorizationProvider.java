/*
 * Decides whether the principal on a servlet request may reach the resource, and builds the
 * WWW-Authenticate challenges used when it may not. Per-request constraints live in a request
 * attribute as an immutable list. addConstraint appends to that list on a modified request and
 * clears the authorized flag. authorize skips flagged requests and treats requests with no
 * per-request constraints as public. Otherwise it checks the injected global constraints, then the
 * per-request ones, and marks the request authorized or throws with challenges. For Bearer
 * challenges, a protected-resource metadata URL is added only for standalone, non PL/SQL requests
 * whose route accepts Bearer or any scheme.
 */
package oracle.dbtools.http.auth;

import com.google.common.collect.Iterables;

import jakarta.inject.Inject;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.HasRouteAuthenticationSchemes;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.http.servlet.RuntimeEnvironment;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * {@link RequestAuthorization} provider.
 */
@Provides
public class RequestAuthorizationProvider implements RequestAuthorization {

    /**
     * Shared empty result from getBearerChallenge when neither a metadata URL nor a Bearer attempt
     * applies, so callers get an empty array rather than null on that path.
     */
    private static final AuthenticationChallenge[] NO_CHALLENGES = new AuthenticationChallenge[0];

    /**
     * Request attribute storing request {@link AuthorizationConstraint}.
     */
    private static final String AUTHORIZATION_CONSTRAINTS_ATTR = AuthorizationConstraint.class.getName();

    /**
     * Authorization flag, {@code true} indicates authorized request.
     */
    private static final String AUTHORIZED_FLAG_ATTR = RequestAuthorizationProvider.class.getName();

    /**
     * Source of the challenge builder used by getBearerChallenge.
     */
    private static final Challenges CHALLENGES = new ChallengesProvider();
    
    /**
     * Constraints applied to every protected request.
     */
    private final Iterable<AuthorizationConstraint> constraints;

    /**
     * Logger.
     */
    private final Log log;

    /**
     * Request authorization constraint objects.
     */
    private final Iterable<HasAuthorization> hasAuthorizations;

    /**
     * Servlet request facade.
     */
    private final HttpRequests requests;
    
    /**
     * Consulted only to decide whether metadata discovery is advertised.
     */
    private final RuntimeEnvironment runtimeEnvironment;
   
    /**
     * Mapping providers are concatenated ahead of the plain providers, so authorizationConstraint
     * consults every mapping before any other HasAuthorization.
     */
    @Inject
    RequestAuthorizationProvider(
            Log log,
            HttpRequests requests,
            RuntimeEnvironment runtimeEnvironment,
            Iterable<HasAuthorization> hasAuthorizations,
            Iterable<HasAuthorizationMappings> hasAuthorizationMappings,
            Iterable<AuthorizationConstraint> constraints
    ) {
        this.log = log;
        this.requests = requests;
        this.runtimeEnvironment = runtimeEnvironment;
        this.hasAuthorizations = Iterables.unmodifiableIterable(
                Iterables.concat(hasAuthorizationMappings, hasAuthorizations)
        );
        this.constraints = constraints;
    }

    @Override
    public HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint) {
        // The default-constraints marker is compared by identity; it and null both return the
        // request untouched, with no attribute change.
        if (constraint == null || constraint == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS) {
            return request;
        }
        // The list is immutable, so the existing list, or an empty one when the attribute is
        // absent, is copied with the new constraint appended. Example: a request holding [A] that
        // gets B ends up holding [A, B].
        HttpServletRequestBuilder modified = requests.modify(request);
        ImmutableList<AuthorizationConstraint> constraints = this.constraints(request);
        if (constraints == null) {
            constraints = Immutables.<AuthorizationConstraint>lists().empty();
        }
        modified.addAttribute(
                AUTHORIZATION_CONSTRAINTS_ATTR,
                constraints.modify().add(constraint).build());
        // Clearing the flag forces the next authorize call to evaluate the added constraint, even
        // if the request was already authorized.
        modified.removeAttribute(AUTHORIZED_FLAG_ATTR);
        return modified.build();
    }
    
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        AuthorizationConstraint constraint = null;
        // The first provider returning a non-null constraint wins, in concatenation order; null is
        // returned when none does.
        for (HasAuthorization hasAuthorization : hasAuthorizations) {
            constraint = hasAuthorization.authorizationConstraint(request);
            if (constraint != null) {
                break;
            }
        }
        return constraint;
    }

    @Override
    public HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response) {
        // A request marked by markAuthorized is passed through without evaluating constraints
        // again.
        if (authorized(request)) {
            return request;
        }
        // Set only on the failure path just before NotAuthorizedException is thrown, so the catch
        // block can hand them to PL/SQL requests.
        AuthenticationChallenge[] challenges = null;
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        // Only the per-request list decides this: with none attached, the global constraints are
        // not checked, and the request is returned without the authorized flag.
        if (isPublicResource(constraints)) {
            return unprotected(request, response);
        }
        try {
            AuthorizationConstraint failedConstraint = authorized(constraints, request);
            if (null != failedConstraint) {
                Principal principal = request.getUserPrincipal();
                if (principal == null) {
                    log.fine("No user authenticated, public access to: "+failedConstraint.name()+" is not permitted");
                }
                else {
                    log.fine(principal.getName()+" is not authorized to access: "+failedConstraint.name());
                    log.fine(principal.getName()+" does not have any of the required roles or scope: "+failedConstraint);
                }
                // A failed remote-validation constraint throws its own exception instead of the
                // NotAuthorizedException below, and challenges stay unset.
                if (failedConstraint instanceof RemoteValidationAuthorizationConstraint) {
                    throw new RemoteValidationAuthorizationException();
                }
                challenges = failedConstraint.challenges();
                throw new NotAuthorizedException(failedConstraint.name());
            }
            Principal principal = request.getUserPrincipal();
            if (principal != null) {
                log.fine(request.getUserPrincipal().getName() + " is authorized to access: " + constraints);
            }
            else {
                log.fine("No user authenticated, public access to: " + constraints);
            }
            // The returned request carries the flag, so later authorize calls on it return
            // immediately.
            return markAuthorized(request);
        }
        catch (NotAuthorizedException e) {
            // PL/SQL requests use the failed constraint's challenges, all others a Bearer challenge.
            AuthenticationChallenge[] wwwChallenges = null;
            if (PLSQLRequests.matches(request)) {
            	wwwChallenges = challenges;
            } else {
                wwwChallenges = getBearerChallenge(request);
            }
            
            // wwwChallenges may be null for PL/SQL requests whose failed constraint supplied none,
            // or an empty array from getBearerChallenge.
            throw new UnauthorizedException(e, wwwChallenges);
        }
    }

    // Builds a Bearer challenge advertising the protected resource metadata and/or
    // reporting an invalid token; none if neither applies.
    private AuthenticationChallenge[] getBearerChallenge(HttpServletRequest request) {
		@SuppressWarnings("deprecation")
		String authHeaderValue = request.getHeader(HttpHeader.AUTHORIZATION.name());
		// A Bearer attempt is a case-sensitive prefix match on the Authorization header value; a
		// missing or empty header never counts.
		boolean bearerAuthenticationAttempted = !NullOrEmpty.nullOrEmpty(authHeaderValue) && authHeaderValue.startsWith("Bearer");
		String resourceMetadata = buildResourceMetadataUrl(request);

		if (resourceMetadata == null && !bearerAuthenticationAttempted) {
			return NO_CHALLENGES;
		}

		// Example: an invalid Bearer token on a route without metadata gives one Bearer challenge
		// with the realm and the invalid_token error, and no resource_metadata parameter.
		AuthenticationChallenge.Builder builder = CHALLENGES.builder("Bearer").realm("Oracle REST Data Services");
		if (resourceMetadata != null) {
			builder.parameter("resource_metadata", resourceMetadata);
		}
		if (bearerAuthenticationAttempted) {
			// Do not convey OAuth failure details in the response.
			builder.error("invalid_token", null);
		}
		return new AuthenticationChallenge[] { builder.build() };
	}
	/**
	 * Inserted between the origin and the request path, so the request path is kept after the
	 * well-known segment.
	 */
	private static final String OAUTH_PROTECTED_RESOURCE_WELL_KNOWN_PATH =
	        "/.well-known/oauth-protected-resource";

    private String buildResourceMetadataUrl(HttpServletRequest request) {
        if (!shouldAdvertiseProtectedResourceDiscovery(request)) {
            return null;
        }
        UriRequest uri = UriRequest.uriRequest(request);
        StringBuilder url = new StringBuilder();
        url.append(uri.getSchemeHostPort());
        url.append(OAUTH_PROTECTED_RESOURCE_WELL_KNOWN_PATH);
        url.append(uri.getRequestURI());
        String query = uri.getQueryString();
        // The '?' is appended only with a non-empty query, so no bare trailing '?' is produced.
        if (!NullOrEmpty.nullOrEmpty(query)) {
			url.append('?').append(query);
		}
        return url.toString();
    }
    // Only standalone, non PL/SQL requests whose route permits Bearer authentication
    // advertise protected resource metadata.
    private boolean shouldAdvertiseProtectedResourceDiscovery(HttpServletRequest request) {
        // Conditions short-circuit left to right; the null check runs before every call that uses
        // the request.
        return request != null
                && !PLSQLRequests.matches(request)
                && isStandaloneDeployment(request)
                && routeAllowsProtectedResourceDiscovery(request);
    }

    private boolean isStandaloneDeployment(HttpServletRequest request) {
        // The decision is made from the request's servlet context.
        return runtimeEnvironment.isStandalone(request.getServletContext());
	}

	private boolean routeAllowsProtectedResourceDiscovery(HttpServletRequest request) {
		// The dispatch score attribute carries the route's schemes. If it is absent or of another
		// type, discovery is allowed.
		Object dispatchScore = request.getAttribute(DispatchableServletsChooser.SCORE_ATTRIBUTE);
		if (!(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
			return true;
		}
		List<HTTPAuthenticationScheme> authSchemes = ((HasRouteAuthenticationSchemes) dispatchScore).authenticationSchemes();
		// A route naming no schemes is treated like one accepting any scheme.
		if (NullOrEmpty.nullOrEmpty(authSchemes)) {
			return true;
		}
		// Any ANY or BEARER entry allows discovery; a list with neither denies it.
		for (HTTPAuthenticationScheme authScheme : authSchemes) {
			if (HTTPAuthenticationScheme.ANY.equals(authScheme)
					|| HTTPAuthenticationScheme.BEARER.equals(authScheme)) {
				return true;
			}
		}
		return false;
	}

    @Override
    public boolean isPublicResource(HttpServletRequest request) {
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        return isPublicResource(constraints);
    }

    private boolean authorized(HttpServletRequest request) {
        // The identity check with Boolean.TRUE matches what markAuthorized stores; an absent
        // attribute gives null and so false.
        Boolean authorized = (Boolean) request.getAttribute(AUTHORIZED_FLAG_ATTR);
        return Boolean.TRUE == authorized;
    }

    /**
     * Returns the first constraint the principal fails, or null when all pass. Global constraints
     * are checked before per-request ones, so a global failure is the one reported.
     */
    private AuthorizationConstraint authorized(
        Iterable<AuthorizationConstraint> requestConstraints, HttpServletRequest request) {
        PartyPrincipal principal = HttpServletRequestPrincipal.principal(request);
        // This loop reads the injected field, not the parameter, which is checked next.
        for (AuthorizationConstraint constraint : constraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        for (AuthorizationConstraint constraint : requestConstraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        return null;
    }

    private ImmutableList<AuthorizationConstraint> constraints(HttpServletRequest request) {
        // The unchecked cast assumes only addConstraint writes this attribute; another type here
        // would raise ClassCastException. Absent gives null, which addConstraint replaces with an
        // empty list and isPublicResource treats as public.
        @SuppressWarnings("unchecked")
        ImmutableList<AuthorizationConstraint> constraints =
                (ImmutableList<AuthorizationConstraint>) request.getAttribute(AUTHORIZATION_CONSTRAINTS_ATTR);
        return constraints;
    }
    
    private boolean isPublicResource(Iterable<AuthorizationConstraint> constraints) {
        return NullOrEmpty.nullOrEmpty(constraints);
    }

    private HttpServletRequest markAuthorized(HttpServletRequest request) {
        // Stores the Boolean.TRUE constant that authorized(request) compares against by identity.
        return requests.modify(request)
                .addAttribute(AUTHORIZED_FLAG_ATTR, Boolean.TRUE)
                .build();
    }

    /**
     * The response is not used. The request comes back without the authorized flag, so every
     * authorize call repeats the public check.
     */
    private HttpServletRequest unprotected(HttpServletRequest request, HttpServletResponse response) {
        // Public resources pass through unchanged.
        return request;
    }
}
