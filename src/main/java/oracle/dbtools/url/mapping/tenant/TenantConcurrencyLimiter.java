/*
 * Caps how many requests per tenant identifier may run at once, using one semaphore-backed limit
 * per key held in a shared concurrent map. The cap comes from the tenant.maxConcurrentRequests
 * global setting, read again on every acquire from either directly supplied settings or the
 * configuration context. A missing, non-positive or unparsable value disables limiting. An acquire
 * either returns a lease that must be closed to give back its permit, or throws a
 * too-many-requests error when no permit is free.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@ApplicationScoped
@Provides(TenantConcurrencyLimiter.class)
public class TenantConcurrencyLimiter {
	@Inject
	TenantConcurrencyLimiter(Log log, @Optional ConfigurationContext configurationContext) {
		this(log, configurationContext, null);
	}

	TenantConcurrencyLimiter(Log log) {
		this(log, null, null);
	}

	TenantConcurrencyLimiter(Log log, SecureConfiguration globalSettings) {
		this(log, null, globalSettings);
	}

	private TenantConcurrencyLimiter(Log log, ConfigurationContext configurationContext, SecureConfiguration globalSettings) {
		this.log = log;
		this.limits = new ConcurrentHashMap<>();
		this.configurationContext = configurationContext;
		this.globalSettings = globalSettings;
	}

	/**
	 * Returns the no-op lease when there is no identifier or no positive cap, so unlimited
	 * requests take no permit; otherwise the key is "request|" followed by the identifier's string
	 * form.
	 */
	Lease acquire(TenantMappingIdentifier id) {
		if (id == null) {
			return Lease.NOOP;
		}
		final int cap = limit(globalSettings());
		if (cap == 0) {
			return Lease.NOOP;
		}
		final String tenant = "request|" + id.toString();
		return acquire(tenant, cap, "tenant-identifier");
	}

	private Lease acquire(String tenant, int cap, String category) {
		// compute runs atomically for each key, so creating or swapping a limit cannot interleave
		// with another thread's update of the same entry.
		final Limit limit = limits.compute(tenant, (key, existing) -> limit(existing, cap));
		// tryAcquire does not wait: once all permits of the cap are held, the request is rejected
		// at once instead of being queued.
		if (!limit.acquire()) {
			logLimitedRequest(tenant, limit, category);
			throw tooManyRequests();
		}
		return new LimitLease(limit);
	}

	/**
	 * Example: a value of 5 yields cap 5, while 0, -3, an absent value or unparsable text all
	 * yield 0, which callers treat as no limit.
	 */
	int limit(SecureConfiguration conf) {
		final Integer cap = integerSetting(conf, "tenant.maxConcurrentRequests");
		if (cap != null && cap > 0) {
			return cap;
		}
		return 0;
	}

	private Integer integerSetting(SecureConfiguration conf, String name) {
		if (conf == null) {
			return null;
		}
		final String value = conf.get(name);
		if (value == null) {
			return null;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			log.warning("Invalid integer setting " + name + "; tenant limiter disabled");
			return null;
		}
	}

	/**
	 * Example: an entry built with cap 5 and 2 active keeps cap 5 after the setting changes to 8;
	 * on the first acquire after active drops to 0, it is replaced by a cap-8 limit.
	 */
	private Limit limit(Limit existing, int cap) {
		if (existing == null) {
			return new Limit(cap);
		}
		// A changed cap only takes effect once no requests hold the old limit
		if (existing.cap() != cap && existing.active() == 0) {
			return new Limit(cap);
		}
		return existing;
	}

	private void logLimitedRequest(String tenant, Limit limit, String category) {
		log.warning("Tenant request concurrency limit exceeded: tenant=" + tenant + ", cap=" + limit.cap() + ", active=" + limit.active() + ", requestCategory=" + category);
	}

	/**
	 * Directly supplied settings take precedence over the context; a failure to read the context
	 * is logged and treated as having no settings, which disables limiting.
	 */
	private SecureConfiguration globalSettings() {
		if (globalSettings != null) {
			return globalSettings;
		}
		if (configurationContext == null) {
			return null;
		}
		try {
			return configurationContext.globalSettings();
		} catch (IOException e) {
			log.warning(e);
			return null;
		}
	}

	private TooManyRequestsException tooManyRequests() {
		return new TooManyRequestsException(null, List.of(Reason.reason("pool", Translatables.notTranslatable("Tenant request concurrency limit exceeded"))));
	}

	interface Lease extends AutoCloseable {
		Lease NOOP = () -> {};

		@Override
		void close();
	}

	/**
	 * The active count is derived from free permits, for example cap 5 with 3 available gives 2
	 * active.
	 */
	private static final class Limit {
		private final int cap;
		private final Semaphore semaphore;

		private Limit(int cap) {
			this.cap = cap;
			this.semaphore = new Semaphore(cap);
		}

		private boolean acquire() {
			return semaphore.tryAcquire();
		}

		private int active() {
			return cap - semaphore.availablePermits();
		}

		private int cap() {
			return cap;
		}

		private void release() {
			semaphore.release();
		}
	}

	/**
	 * The closed flag makes close idempotent, so a second close does not release another permit
	 * and cannot push the semaphore above its cap.
	 */
	private static final class LimitLease implements Lease {
		private final AtomicBoolean closed;
		private final Limit limit;

		private LimitLease(Limit limit) {
			this.limit = Objects.requireNonNull(limit);
			this.closed = new AtomicBoolean();
		}

		@Override
		public void close() {
			if (closed.compareAndSet(false, true)) {
				limit.release();
			}
		}
	}

	private final ConfigurationContext configurationContext;
	private final SecureConfiguration globalSettings;
	private final Map<String, Limit> limits;
	private final Log log;
}
