package oracle.dbtools.url.mapping.tenant;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells which tenant a request is for.
 */
@Provides
public class TenantMappingIdentifiers {

    /**
     * The identifier of the host the request addressed; null when it has none.
     */
    public TenantMappingIdentifier from(HttpServletRequest request) {
        String host = request.getServerName();
        return NullOrEmpty.nullOrEmpty(host) ? null : TenantMappingIdentifier.of(host);
    }
}
