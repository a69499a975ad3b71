/*
 * Checks auto API specs for alias format, a roles/scope conflict, whether a BEARER security scheme
 * fits the pool's JWT profile, and whether the derived base path "/alias/" is unique within a
 * pool. The single-spec entry passes no pool, so only the alias and roles/scope checks run. The
 * pool-wide entry checks each spec without the per-spec duplicate scan and tracks base paths in a
 * set instead, prefixing every error with "autoApiSpecs[i].". The spec-plus-pool entry scans the
 * pool's other specs for the same path.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.PoolConfig;

/**
 * Validates {@link AutoApiSpec} scope against the pool JWT profile and (when
 * {@link PoolConfig} is supplied via {@link #validate(PoolConfig)} or
 * {@link #validate(AutoApiSpec, PoolConfig)}) enforces uniqueness of the effective
 * REST base path <code>/ALIAS/</code> among autoApiSpecs in the same pool.
 */
public class AutoAPISpecValidator implements ConfigValidator<AutoApiSpec> {
	
	/**
	 * JWT configuration type for pool scope validation
	 */
	private enum JwtType {
		NONE, SCOPE, ROLE
	}
	
	@Override
	public List<String> validate(AutoApiSpec autoApiSpec) {
		return validate(autoApiSpec, null);
	}
	
	/**
	 * Validates all autoApiSpecs in the pool config: per-spec scope vs JWT profile,
	 * plus pool-wide duplicate base paths.
	 *
	 * @param pc the pool configuration containing autoApiSpecs
	 * @return list of validation errors; empty if valid
	 */
	public List<String> validate(PoolConfig pc) {
		List<String> errors = new ArrayList<>();
		if (pc == null || pc.getAutoApiSpecs() == null || pc.getAutoApiSpecs().isEmpty()) {
			return errors;
		}
		List<AutoApiSpec> specs = pc.getAutoApiSpecs();
		Set<String> basePathsSeen = new HashSet<>();
		for (int i = 0; i < specs.size(); i++) {
			AutoApiSpec autoApiSpec = specs.get(i);
			// Passing false here matters: with the pool scan on, both members of a duplicate pair
			// would flag each other, and the set check below would flag the later one a second
			// time.
			List<String> inner = validate(autoApiSpec, pc, false);
			String basePath = effectiveBasePath(autoApiSpec);
			// Set.add returns false for a path already seen, so the first spec with a path gets no
			// error and each later one does; e.g. specs 0 and 2 sharing "/orders/" flag only
			// "autoApiSpecs[2]". Null paths are never compared.
			if (basePath != null && !basePathsSeen.add(basePath)) {
				inner.add(duplicateBasePathError(basePath));
			}
			if (!inner.isEmpty()) {
				String ctx = "autoApiSpecs[" + i + "]";
				for (String err : inner) {
					errors.add(ctx + "." + err);
				}
			}
		}
		return errors;
	}
	
	public List<String> validate(AutoApiSpec autoApiSpec, PoolConfig pc) {
		return validate(autoApiSpec, pc, true);
	}

	private List<String> validate(AutoApiSpec autoApiSpec, PoolConfig pc, boolean checkPoolDuplicates) {
		List<String> errors = new ArrayList<>();
		if (autoApiSpec == null) {
			return errors;
		}
		CommonValidationHelper.validateAlphaNumericUnderscore(errors, "alias", autoApiSpec.getAlias());
		
		List<ConfigEnums.AuthType> securitySchemes = autoApiSpec.getSecuritySchemes();
		// A non-null scope counts here even when blank, while the JWT checks below treat a blank
		// scope as absent.
		if (!isEmpty(autoApiSpec.getRoles()) && autoApiSpec.getScope() != null) {
			errors.add("Roles and Scope cannot be present at the same time");
		}
		boolean isBearerPresent = securitySchemes != null && securitySchemes.contains(ConfigEnums.AuthType.BEARER);
		boolean isScopeNotEmpty = autoApiSpec.getScope() != null && !autoApiSpec.getScope().isBlank();
		boolean isRolesNotEmpty = !isEmpty(autoApiSpec.getRoles());
		
		// Without a pool there is no JWT profile or sibling list, so the remaining checks are
		// skipped.
		if (pc == null) {
			return errors;
		}
		// The else-if chain yields at most one JWT-related error per spec.
		if (isBearerPresent) {
			JwtType jt = getJwtType(pc);
			if (jt == JwtType.NONE) {
				errors.add("securitySchemes: BEARER is not supported for this pool JWT profile");
			} else if (jt == JwtType.SCOPE && isRolesNotEmpty) {
				errors.add("roles: roles are not supported for this pool JWT profile");
			} else if (jt == JwtType.ROLE && isScopeNotEmpty) {
				errors.add("scope: scope is not supported for this pool JWT profile");
			}
		}
		
		if (checkPoolDuplicates) {
			String candidateBasePath = effectiveBasePath(autoApiSpec);
			// The break limits the result to one duplicate error, however many siblings share the
			// path.
			if (candidateBasePath != null && pc.getAutoApiSpecs() != null) {
				for (AutoApiSpec other : pc.getAutoApiSpecs()) {
					if (isSelfInPool(autoApiSpec, other)) {
						continue;
					}
					String otherPath = effectiveBasePath(other);
					if (candidateBasePath.equals(otherPath)) {
						errors.add(duplicateBasePathError(candidateBasePath));
						break;
					}
				}
			}
		}
		return errors;
	}

	private static String duplicateBasePathError(String normalizedBasePath) {
		return "alias: base path '" + normalizedBasePath + "' is not unique within the pool";
	}

	private static String effectiveBasePath(AutoApiSpec a) {
		String alias = effectiveAlias(a);
		if (alias == null || alias.isBlank()) {
			return null;
		}
		return "/" + alias + "/";
	}
	
	/**
	 * A non-null alias wins even when blank, which then gives a null base path rather than falling
	 * back to the object name; with no alias, object name "EMP" gives "/emp/".
	 */
	private static String effectiveAlias(AutoApiSpec a) {
		if (a == null) {
			return null;
		}
		if (a.getAlias() != null) {
			return a.getAlias();
		}
		if (a.getDatabaseObjectName() == null) {
			return null;
		}
		return a.getDatabaseObjectName().toLowerCase();
	}
	
	/**
	 * A spec matches itself by reference or by an equal non-blank key, so two distinct keyless
	 * specs with the same path are reported as duplicates.
	 */
	private static boolean isSelfInPool(AutoApiSpec candidate, AutoApiSpec poolMember) {
		if (candidate == poolMember) {
			return true;
		}
		if (candidate == null || poolMember == null) {
			return false;
		}
		String ck = candidate.getKey();
		String pk = poolMember.getKey();
		if (ck == null || ck.isBlank()) {
			return false;
		}
		return ck.equals(pk);
	}
	
	/**
	 * Determines the JWT configuration type for the pool
	 */
	private static JwtType getJwtType(PoolConfig pc) {
		if (pc == null) {
			return JwtType.NONE;
		}
		if (pc.getJwtProfileAudience() == null || pc.getJwtProfileIssuer() == null || pc.getJwtProfileJwkUrl() == null) {
			return JwtType.NONE;
		}
		// Audience, issuer and JWK URL must all be set for any profile; the role claim name then
		// picks ROLE over SCOPE.
		return pc.getJwtProfileRoleClaimName() == null ? JwtType.SCOPE : JwtType.ROLE;
	}
	
}
