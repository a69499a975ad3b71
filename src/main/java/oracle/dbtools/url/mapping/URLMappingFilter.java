package oracle.dbtools.url.mapping;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

/**
 * Maps each request to its pool and schema: the rest of the chain sees the request with the
 * schema's base path in its context path, in the request scope of the mapping (which holds the
 * schema's connections). A request of a pool that names no enabled schema goes on in the pool's
 * scope; a request of no pool goes on unchanged.
 */
@Provides
@Priority(ring = 1, value = Integer.MAX_VALUE - 1)
public class URLMappingFilter extends HttpFilter implements Filter {
    private final TenantMappings tenantMappings;

    @Inject
    URLMappingFilter(TenantMappings tenantMappings) {
        this.tenantMappings = tenantMappings;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Optional<TenantMapping> tenant = tenantMappings.mapping(tenantMappings.id(request), true);
        DatabaseTenantMappingBase.ResolvedDatabaseRequest resolved = tenant.isPresent()
                && tenant.get() instanceof DatabaseTenantMappingBase databases ? databases.resolveRequest(request) : null;
        if (resolved == null) {
            chain.doFilter(request, response);
            return;
        }
        DatabaseURLMapping mapping;
        try {
            mapping = (DatabaseURLMapping) resolved.mapping().resolve(resolved.request());
        } catch (TargetNotAvailableException e) {
            mapping = resolved.mapping();
        }
        mapping.doFilter(mapping.mapper().modified(resolved.request()), response, chain);
    }
}
