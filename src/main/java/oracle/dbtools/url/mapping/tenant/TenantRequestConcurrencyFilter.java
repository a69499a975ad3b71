/*
 * Servlet filter that resolves the tenant identifier of each request and records it on the request
 * as attributes. It then runs the rest of the chain while holding a concurrency lease from the
 * limiter. The lease is closed when the chain returns or throws. If the limiter rejects the
 * request, the chain is not invoked and the exception propagates.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.DispatcherRequest;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(ring=1, value=Integer.MAX_VALUE)
public class TenantRequestConcurrencyFilter extends HttpFilter implements Filter {
	@Inject
	public TenantRequestConcurrencyFilter(TenantMappingIdentifiers identifiers, TenantConcurrencyLimiter limiter) {
		this.identifiers = Objects.requireNonNull(identifiers);
		this.limiter = Objects.requireNonNull(limiter);
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final TenantMappingIdentifier id = identifiers.from(request);
		// Identification happens before acquire, so the attributes are set even on requests the
		// limiter then rejects.
		identify(request, id);
		try (TenantConcurrencyLimiter.Lease ignored = limiter.acquire(id)) {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Reads back the identifier stored by identify, or null when none was set.
	 */
	static TenantMappingIdentifier identifier(HttpServletRequest request) {
		return (TenantMappingIdentifier) request.getAttribute(TENANT_MAPPING_IDENTIFIER_ATTRIBUTE);
	}

	/**
	 * A null identifier leaves both attributes unset; otherwise the identifier and its host form
	 * are stored, the latter under the dispatcher's attribute key.
	 */
	static void identify(HttpServletRequest request, TenantMappingIdentifier id) {
		if (id == null) {
			return;
		}
		request.setAttribute(TENANT_MAPPING_IDENTIFIER_ATTRIBUTE, id);
		request.setAttribute(DispatcherRequest.TARGET_TENANT_MAPPING_IDENTIFIER, TenantMappingIdentifier.host(id));
	}

	private static final String TENANT_MAPPING_IDENTIFIER_ATTRIBUTE = TenantRequestConcurrencyFilter.class.getName() + ".identifier";

	private final TenantMappingIdentifiers identifiers;
	private final TenantConcurrencyLimiter limiter;
}
