package oracle.dbtools.onprem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Log texts of the on-premises identity flows, which name the provider type, protocol, status and
 * reason but never a credential or token.
 */
public final class OnPremAuthMessages {

    private OnPremAuthMessages() {
    }

    public enum Reason {
        PROVIDER_HTTP_ERROR, PROVIDER_UNAVAILABLE, INVALID_CONTROL_FLOW, INVALID_TOKEN, SIGNATURE_VALIDATION_FAILED
    }

    public static String authFailure(String provider, Protocol protocol, int status, Reason reason) {
        return "On-Prem Auth failure: provider=" + provider + ", protocol=" + protocol
                + ", status=" + status + ", reason=" + reason;
    }

    /**
     * The provider type that an auth method names: saml, oidc, google or oauth.
     */
    public static String providerType(String authMethod) {
        if (authMethod == null) {
            return "unknown";
        }
        if (authMethod.startsWith("saml_")) {
            return "saml";
        }
        if (authMethod.startsWith("oidc_")) {
            return "oidc";
        }
        return "google".equals(authMethod) ? "google" : "oauth";
    }

    /**
     * Reads an unwanted response body to its end and closes it, so its connection is freed.
     */
    public static void discardResponseBody(InputStream body) {
        try (InputStream in = body) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException | RuntimeException ignored) {
            // nothing more to free
        }
    }
}
