/*
 * Collects attribute changes and an optional principal for an existing request, then wraps that
 * request in a view that reads through to it. addAttribute and removeAttribute keep the pending
 * map and the removed set disjoint, so the last call for a name wins. build copies both, so later
 * builder calls leave an already built view unchanged. The view answers from its own map first,
 * treats removed names as absent, and otherwise defers to the wrapped request, whose attributes it
 * never writes.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.principal.PartyPrincipal;

/**
 * Builds a view of a request with other attributes or another principal; the original request is
 * left unchanged.
 */
public final class HttpServletRequestBuilder {

    HttpServletRequestBuilder(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Taking the name out of the removed set lets a name that was removed earlier and then added
     * read as this value.
     */
    public HttpServletRequestBuilder addAttribute(String name, Object value) {
        removed.remove(name);
        attributes.put(name, value);
        return this;
    }

    /**
     * The name is recorded as removed even when the wrapped request lacks it, so a value the
     * wrapped request gets later still reads as absent through the built view.
     */
    public HttpServletRequestBuilder removeAttribute(String name) {
        attributes.remove(name);
        removed.add(name);
        return this;
    }

    public HttpServletRequestBuilder principal(Principal principal) {
        this.principal = principal;
        return this;
    }

    public HttpServletRequest build() {
        return new ModifiedRequest(request, attributes, removed, principal);
    }

    private final HttpServletRequest request;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Set<String> removed = new HashSet<>();
    private Principal principal;

    /**
     * The request as modified; attributes set on it later stay on it.
     */
    private static final class ModifiedRequest extends HttpServletRequestWrapper {

        ModifiedRequest(HttpServletRequest request, Map<String, Object> attributes, Set<String> removed, Principal principal) {
            super(request);
            // The maps are copied, so builder calls made after build do not change this view.
            this.attributes = new LinkedHashMap<>(attributes);
            this.removed = new HashSet<>(removed);
            this.principal = principal;
        }

        @Override
        public Object getAttribute(String name) {
            if (attributes.containsKey(name)) {
                return attributes.get(name);
            }
            // Example: after removeAttribute("a"), getAttribute("a") is null even while the
            // wrapped request still holds "a"; a name neither set nor removed falls through to the
            // wrapped request.
            return removed.contains(name) ? null : super.getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            // Removed names are dropped before local names are added, so a name held by both the
            // wrapped request and this view appears once, at the wrapped request's position.
            Set<String> names = new LinkedHashSet<>(Collections.list(super.getAttributeNames()));
            names.removeAll(removed);
            names.addAll(attributes.keySet());
            return Collections.enumeration(names);
        }

        @Override
        public void setAttribute(String name, Object value) {
            if (value == null) {
                removeAttribute(name);
            } else {
                removed.remove(name);
                attributes.put(name, value);
            }
        }

        @Override
        public void removeAttribute(String name) {
            attributes.remove(name);
            removed.add(name);
        }

        @Override
        public Principal getUserPrincipal() {
            // With no override, the wrapped request's user stays in force.
            return principal == null ? super.getUserPrincipal() : principal;
        }

        @Override
        public String getRemoteUser() {
            return principal == null ? super.getRemoteUser() : principal.getName();
        }

        @Override
        public boolean isUserInRole(String role) {
            // Only a PartyPrincipal answers role checks itself. A plain Principal override changes
            // the name, but roles still come from the wrapped request.
            if (principal instanceof PartyPrincipal) {
                return ((PartyPrincipal) principal).isUserInRole(role);
            }
            return super.isUserInRole(role);
        }

        private final Map<String, Object> attributes;
        private final Set<String> removed;
        private final Principal principal;
    }
}
