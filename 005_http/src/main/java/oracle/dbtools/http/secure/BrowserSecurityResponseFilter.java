package oracle.dbtools.http.secure;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The content security nonce of a request: one random value per request, for the pages that a
 * servlet renders and the HTML resources it serves.
 */
@Provides
public class BrowserSecurityResponseFilter {

    /**
     * The request's nonce, made on first use.
     */
    public static String cspNonce(HttpServletRequest request) {
        Object nonce = request.getAttribute(NONCE_ATTRIBUTE);
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute(NONCE_ATTRIBUTE, nonce);
        }
        return (String) nonce;
    }

    /**
     * True for the path of an HTML resource.
     */
    public static boolean isHtmlResourcePath(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Puts the request's nonce among the template parameters.
     */
    public static void applyCspNonceTemplateParameters(HttpServletRequest request, Map<String, Object> parameters) {
        parameters.put(NONCE_PARAMETER, cspNonce(request));
    }

    /**
     * Sets the template parameters of the request's HTML resource (request attribute
     * {@link #TEMPLATE_PARAMETERS_ATTRIBUTE}) to hold the request's nonce.
     */
    @SuppressWarnings("unchecked")
    public static void applyCspNonceTemplateParameter(HttpServletRequest request) {
        Object parameters = request.getAttribute(TEMPLATE_PARAMETERS_ATTRIBUTE);
        if (!(parameters instanceof Map)) {
            parameters = new HashMap<String, Object>();
            request.setAttribute(TEMPLATE_PARAMETERS_ATTRIBUTE, parameters);
        }
        applyCspNonceTemplateParameters(request, (Map<String, Object>) parameters);
    }

    /**
     * Request attribute holding the template parameters (a {@code Map<String, Object>}) of the
     * HTML resource the request is for.
     */
    public static final String TEMPLATE_PARAMETERS_ATTRIBUTE = BrowserSecurityResponseFilter.class.getName() + ".templateParameters"; //$NON-NLS-1$

    private static final String NONCE_PARAMETER = "cspNonce"; //$NON-NLS-1$
    private static final String NONCE_ATTRIBUTE = BrowserSecurityResponseFilter.class.getName() + ".nonce"; //$NON-NLS-1$
    private static final SecureRandom RANDOM = new SecureRandom();
}
