/*
 * Offers a builder per principal name that gathers scopes into a set and then creates the
 * immutable ScopeBasedPrincipal.
 */
package oracle.dbtools.auth;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds {@link ScopeBasedPrincipal}s.
 */
@Provides
public class ScopeBasedPrincipals {

    public Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Collects the scopes of one principal.
     */
    public static final class Builder {
        private final String name;
        /**
         * Insertion-ordered set: a scope given twice is stored once.
         */
        private final Set<String> scopes = new LinkedHashSet<>();

        private Builder(String name) {
            // A null name fails here, when the builder is created.
            this.name = Objects.requireNonNull(name, "name");
        }

        public Builder add(String scope) {
            scopes.add(scope);
            return this;
        }

        public Builder add(Iterable<String> scopes) {
            // Sends each element through add(String), so duplicates are dropped the same way.
            scopes.forEach(this::add);
            return this;
        }

        /**
         * The principal copies the scopes, so further adds on this builder don't change principals
         * already built.
         */
        public ScopeBasedPrincipal build() {
            return new ScopeBasedPrincipal(name, scopes);
        }
    }
}
