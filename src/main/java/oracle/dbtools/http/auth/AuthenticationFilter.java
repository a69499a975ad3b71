package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Authenticates a request to a schema's resource that carries {@code Authorization: Bearer}: the
 * token is checked against the schema's JWT profile ({@link JWTProfileLoader}), and a valid token
 * gives the request its principal. It runs after the URL mapping, in the scope that holds the
 * schema's connection. A request whose token fails a check, or whose schema has no JWT profile,
 * goes on without a principal.
 */
@Provides
@Priority(ring = 1)
public class AuthenticationFilter extends HttpFilter {

    @Inject
    AuthenticationFilter(Log log, RoleBasedPrincipals roleBasedPrincipals, ScopeBasedPrincipals scopeBasedPrincipals) {
        this.log = log;
        this.roleBasedPrincipals = roleBasedPrincipals;
        this.scopeBasedPrincipals = scopeBasedPrincipals;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String authorization = request.getHeader(HttpHeader.AUTHORIZATION.text());
        Services scope = ServletRequests.getInstance().services(request);
        if (authorization != null && authorization.startsWith("Bearer ")
                && scope.canProvide(TypeQualifier.named(Connection.class, "ords"))) {
            request = authenticated(request, scope.acquire(JWTProfileLoader.class),
                    authorization.substring("Bearer ".length()).trim());
        }
        chain.doFilter(request, response);
    }

    private HttpServletRequest authenticated(HttpServletRequest request, JWTProfileLoader profiles, String token) {
        try {
            JWTClaimsSet claims = parsers.computeIfAbsent(profiles.call(), JWTParser::new).parse(token);
            String subject = claims.getStringClaim("sub");
            if (subject == null || subject.isBlank()) {
                return request;
            }
            return HttpRequests.getInstance().modify(request)
                    .principal(principal(subject, claims))
                    .build();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // no JWT profile, one whose JWK set may not be used, or a token that fails a check
            log.fine(e.getMessage());
            return request;
        }
    }

    /**
     * By role where the token holds roles in the profile's role claim, else by its scopes, so that
     * one profile serves tokens of either kind.
     */
    private Principal principal(String subject, JWTClaimsSet claims) {
        return claims.getRoles().isEmpty()
                ? scopeBasedPrincipals.builder(subject).add(claims.getScopes()).build()
                : roleBasedPrincipals.builder(subject).add(claims.getRoles()).build();
    }

    /**
     * One parser for each profile, so that a JWK set is fetched again only for a key not yet known.
     */
    private final Map<JWTProfile, JWTParser> parsers = new ConcurrentHashMap<>();
    private final Log log;
    private final RoleBasedPrincipals roleBasedPrincipals;
    private final ScopeBasedPrincipals scopeBasedPrincipals;
}
