/*
 * Authenticates one MCP HTTP request from a Bearer JWT and, on success, returns a wrapped request
 * carrying a principal and audit attributes. authenticate runs its checks in order and stops at
 * the first failure, writes the error response itself and returns null. A malformed request URI
 * gives 400. A missing or non-Bearer Authorization header, or an empty, unparseable or
 * subject-less token, gives 401. A token without the MCP server scope gives 403. Each 401 or 403
 * carries a WWW-Authenticate Bearer challenge that names the error, the protected-resource
 * metadata URL and the required scope.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;
import java.security.SignatureException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.oauth.jwt.common.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.common.InvalidJWTException;
import oracle.dbtools.oauth.jwt.common.JWTClaim;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class McpRequestAuthenticator {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    private static final String CHALLENGE_PARAM_ERROR = "error";
    private static final String CHALLENGE_PARAM_RESOURCE_METADATA = "resource_metadata";
    private static final String CHALLENGE_PARAM_SCOPE = "scope";

    private static final String ERROR_INVALID_REQUEST = "invalid_request";
    private static final String ERROR_INVALID_TOKEN = "invalid_token";
    private static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";

    private final JWTParser parser;
    private final ScopeBasedPrincipals scopeBasedPrincipals;
    private final RoleBasedPrincipals roleBasedPrincipals;
    private final Log log;
    private final HttpRequests requests;

    @Inject
    public McpRequestAuthenticator(McpJWTParser parser, ScopeBasedPrincipals scopeBasedPrincipals,
                                   RoleBasedPrincipals roleBasedPrincipals, Log log) {
        // The injected form uses the shared HttpRequests instance, while the other constructor
        // lets a caller supply its own.
        this(parser, scopeBasedPrincipals, roleBasedPrincipals, log, HttpRequests.getInstance());
    }

    public McpRequestAuthenticator(JWTParser parser, ScopeBasedPrincipals scopeBasedPrincipals,
                                   RoleBasedPrincipals roleBasedPrincipals, Log log,
                                   HttpRequests requests) {
        this.parser = Objects.requireNonNull(parser, "parser");
        this.scopeBasedPrincipals = Objects.requireNonNull(scopeBasedPrincipals, "scopeBasedPrincipals");
        this.roleBasedPrincipals = Objects.requireNonNull(roleBasedPrincipals, "roleBasedPrincipals");
        this.log = Objects.requireNonNull(log, "log");
        this.requests = Objects.requireNonNull(requests, "requests");
    }

    public HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(response, "response");

        // Checked before the header, so a request whose URI cannot be turned into a java.net.URI
        // gets a 400 before any token handling.
        if (hasInvalidRequestUri(request, response)) {
            return null;
        }
        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        // The prefix test ignores case, so "bearer abc" is accepted just like "Bearer abc".
        if (authorization == null || !authorization.toLowerCase(Locale.ROOT)
                .startsWith("Bearer".toLowerCase(Locale.ROOT))) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_REQUEST));
            return null;
        }
        String token = bearerToken(authorization);
        if (token.isEmpty()) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        JWTClaimsSet claimsSet;
        try {
            claimsSet = parser.parse(token);
        } catch (InvalidTimeValueException | InvalidJWTException | InvalidJWKStateException
                 | SignatureException | JWTClaim.InvalidJWTClaimsException e) {
            // Only the parse failure's message is logged, at info level; the client sees only
            // invalid_token.
            log.info(e.getMessage());
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }

        // Even a valid token is refused with 403 unless its scopes include the MCP server scope,
        // whether the token is role-based or scope-based.
        if (!claimsSet.getScopes().contains("urn:oracle:dbtools:ords:mcpserver:all")) {
            forbidden(response, mcpBearerChallenge(request, ERROR_INSUFFICIENT_SCOPE));
            return null;
        }

        JWTClaim subjectClaim = claimsSet.getJWTClaim("sub").orElse(null);
        String subject;
        try {
            // A sub claim whose value is not a string is reported as invalid_token rather than
            // letting the exception escape.
            subject = subjectClaim == null ? null : subjectClaim.getStringValue();
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        if (subject == null || subject.isBlank()) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }

        // Unlike sub, the issuer is optional: a missing or non-string iss claim records null as
        // the audit attribute.
        String issuer = optionalClaimString(claimsSet, "iss");
        // The original request is not altered. The returned wrapper carries the principal plus
        // audit attributes for subject, issuer and mode, where mode is "role" or "scope" following
        // the claims set.
        return requests.modify(request)
                .principal(principal(subject, claimsSet))
                .addAttribute(McpRequestAuditAttributes.OAUTH_SUB, subject)
                .addAttribute(McpRequestAuditAttributes.OAUTH_ISSUER, issuer)
                .addAttribute(McpRequestAuditAttributes.OAUTH_MODE,
                        claimsSet.isRoleBased() ? "role" : "scope")
                .build();
    }

    private static String optionalClaimString(JWTClaimsSet claimsSet, String claimName) {
        JWTClaim claim = claimsSet.getJWTClaim(claimName).orElse(null);
        if (claim == null) {
            return null;
        }
        try {
            return claim.getStringValue();
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            return null;
        }
    }

    /**
     * A role-based claims set gives a principal for the subject built from its roles; any other
     * set gives one built from its scopes.
     */
    private Principal principal(String subject, JWTClaimsSet claimsSet) {
        if (claimsSet.isRoleBased()) {
            return roleBasedPrincipals.builder(subject)
                    .add(claimsSet.getRoles())
                    .build();
        }
        return scopeBasedPrincipals.builder(subject)
                .add(claimsSet.getScopes())
                .build();
    }

    /**
     * Skips "Bearer" and the one character after it, then trims. For example, "Bearer  abc " has
     * length 12, which is greater than 6, so substring(7) is " abc " and trimming gives "abc". A
     * header of just "Bearer" gives "".
     */
    private static String bearerToken(String value) {
        return value.length() <= "Bearer".length()
                ? ""
                : value.substring("Bearer".length() + 1).trim();
    }

    private static String mcpBearerChallenge(HttpServletRequest request, String error) {
        return bearerChallenge(CHALLENGE_PARAM_ERROR, error,
                CHALLENGE_PARAM_RESOURCE_METADATA, resourceMetadataUrl(request),
                CHALLENGE_PARAM_SCOPE, "urn:oracle:dbtools:ords:mcpserver:all");
    }

    /**
     * Parameters alternate name and value. Each value goes through QuotedStringValue.encode and
     * pairs are joined by ", ", so two pairs give Bearer a=<encoded x>, b=<encoded y>. The count
     * must be even, since an odd count indexes past the end on the last name.
     */
    private static String bearerChallenge(String... parameters) {
        StringBuilder builder = new StringBuilder("Bearer");
        if (parameters.length == 0) {
            return builder.toString();
        }
        builder.append(" ");
        for (int i = 0; i < parameters.length; i += 2) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(parameters[i])
                    .append("=")
                    .append(QuotedStringValue.encode(parameters[i + 1]));
        }
        return builder.toString();
    }

    /**
     * Built from the request's scheme, host and port only; the request path and query play no
     * part.
     */
    private static String resourceMetadataUrl(HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        return uri.getSchemeHostPort() + "/.well-known/oauth-protected-resource/mcp";
    }

    private static boolean hasInvalidRequestUri(HttpServletRequest request,
                                                HttpServletResponse response)
            throws IOException {
        try {
            UriRequest.uriRequest(request).uri().toURI();
            return false;
        } catch (URIs.IllegalURIException e) {
            badRequest(response, e.getMessage());
            return true;
        }
    }

    private static void badRequest(HttpServletResponse response, String message) throws IOException {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
    }

    /**
     * The challenge header is set before sendError, because sendError commits the response and a
     * header set afterwards would not be sent.
     */
    private static void unauthorized(HttpServletResponse response, String challenge)
            throws IOException {
        response.setHeader(WWW_AUTHENTICATE_HEADER, challenge);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private static void forbidden(HttpServletResponse response, String challenge) throws IOException {
        response.setHeader(WWW_AUTHENTICATE_HEADER, challenge);
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
}
