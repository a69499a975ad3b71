package oracle.dbtools.url.mapping.tenant;

import java.util.Locale;

/**
 * Identifies the tenant a request is for: the host name the client addressed.
 */
public final class TenantMappingIdentifier {

    private TenantMappingIdentifier(String host) {
        this.host = host;
    }

    /**
     * The identifier of a host name; names differing only in case are the same tenant.
     */
    public static TenantMappingIdentifier of(String host) {
        return new TenantMappingIdentifier(host.toLowerCase(Locale.ROOT));
    }

    /**
     * The host name of the identifier, null for none.
     */
    public static String host(TenantMappingIdentifier id) {
        return id == null ? null : id.host;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TenantMappingIdentifier && ((TenantMappingIdentifier) obj).host.equals(host);
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }

    @Override
    public String toString() {
        return host;
    }

    private final String host;
}
