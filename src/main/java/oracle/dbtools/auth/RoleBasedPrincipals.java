/*
 * Offers a builder per principal name that gathers roles into a set and then creates the immutable
 * RoleBasedPrincipal.
 */
package oracle.dbtools.auth;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds {@link RoleBasedPrincipal}s.
 */
@Provides
public class RoleBasedPrincipals {

    public Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Collects the roles of one principal.
     */
    public static final class Builder {
        private final String name;
        /**
         * Insertion-ordered set: adding a role twice keeps a single entry.
         */
        private final Set<String> roles = new LinkedHashSet<>();

        private Builder(String name) {
            // A null name fails here, when the builder is created, not later at build time.
            this.name = Objects.requireNonNull(name, "name");
        }

        public Builder add(String role) {
            roles.add(role);
            return this;
        }

        public Builder add(Iterable<String> roles) {
            // Sends each element through add(String), so duplicates are dropped the same way.
            roles.forEach(this::add);
            return this;
        }

        /**
         * The principal copies the roles, so the builder can keep adding and build again without
         * touching earlier principals.
         */
        public RoleBasedPrincipal build() {
            return new RoleBasedPrincipal(name, roles);
        }
    }
}
