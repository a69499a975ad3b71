package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The claims of a verified JWT. A claims set read with a role claim name is role-based: its roles
 * come from that claim. Its scopes come from the {@code scope} claim (or {@code scp}).
 */
public final class JWTClaimsSet {

    private final JsonObject payload;
    private final String roleClaimName;

    /**
     * @param payload the decoded payload
     * @param roleClaimName the claim holding the roles, null when tokens carry scopes only
     */
    public JWTClaimsSet(JsonObject payload, String roleClaimName) {
        this.payload = payload;
        this.roleClaimName = roleClaimName == null || roleClaimName.isBlank() ? null : roleClaimName;
    }

    public Optional<JWTClaim> getJWTClaim(String name) {
        JsonValue value = payload.get(name);
        return value == null || value.getValueType() == JsonValue.ValueType.NULL
                ? Optional.empty()
                : Optional.of(new JWTClaim(name, value));
    }

    /** The claim's string value; null when the claim is missing or not a string. */
    public String getStringClaim(String name) {
        Optional<JWTClaim> claim = getJWTClaim(name);
        try {
            return claim.isEmpty() ? null : claim.get().getStringValue();
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            return null;
        }
    }

    /** The granted scopes; empty when the token has none or they are not strings. */
    public Set<String> getScopes() {
        Optional<JWTClaim> claim = getJWTClaim("scope").or(() -> getJWTClaim("scp"));
        return values(claim);
    }

    public boolean isRoleBased() {
        return roleClaimName != null;
    }

    /** The roles of a role-based token; empty otherwise. */
    public Set<String> getRoles() {
        return isRoleBased() ? values(getJWTClaim(roleClaimName)) : Collections.emptySet();
    }

    private static Set<String> values(Optional<JWTClaim> claim) {
        if (claim.isEmpty()) {
            return Collections.emptySet();
        }
        try {
            return Collections.unmodifiableSet(new LinkedHashSet<>(claim.get().getStringValues()));
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            return Collections.emptySet();
        }
    }
}
