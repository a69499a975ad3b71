package oracle.dbtools.http.secure;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.resources.HttpResourceHandler;

/**
 * The browser security of responses: the Content Security Policy nonce of a request, and the
 * template parameters that give it to served HTML resources.
 */
public class BrowserSecurityResponseFilter {

    /**
     * @return the CSP nonce of the request, made on first use and kept in the request attribute
     *         {@link #CSP_NONCE}
     */
    public static String cspNonce(HttpServletRequest request) {
        Object nonce = request.getAttribute(CSP_NONCE);
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().withoutPadding().encodeToString(bytes);
            request.setAttribute(CSP_NONCE, nonce);
        }
        return nonce.toString();
    }

    /**
     * @return whether the path names an HTML resource
     */
    public static boolean isHtmlResourcePath(String path) {
        return path != null && (path.endsWith(".html") || path.endsWith(".htm"));
    }

    /**
     * Makes the request's HTML resource render with the {@code cspNonce} parameter.
     */
    public static void applyCspNonceTemplateParameter(HttpServletRequest request) {
        applyCspNonceTemplateParameters(request, new HashMap<>());
    }

    /**
     * Makes the request's HTML resource render with {@code parameters} and {@code cspNonce}.
     */
    public static void applyCspNonceTemplateParameters(HttpServletRequest request, Map<String, Object> parameters) {
        parameters.put("cspNonce", cspNonce(request));
        request.setAttribute(HttpResourceHandler.TEMPLATE_PARAMETERS, parameters);
    }

    /**
     * The request attribute that holds the request's CSP nonce.
     */
    public static final String CSP_NONCE = BrowserSecurityResponseFilter.class.getName() + ".cspNonce";
    private static final SecureRandom RANDOM = new SecureRandom();
}
