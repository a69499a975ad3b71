/*
 * Validates a pool configuration into a list of error messages: route value, tools connection id,
 * the interdependent JWT profile fields, the JWK URL's shape, the authorization server URL,
 * non-negative pool sizes and advanced property values. The authorization server URL goes through
 * PoolAuthorizationServerURLValidator, and its failure reasons are turned into messages here. The
 * overload that also takes a GlobalConfig runs every one of these checks and then adds a rule that
 * depends on the global metadata source.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;

public class PoolConfigValidator extends BaseConfigValidator<PoolConfig> implements ConfigValidator<PoolConfig> {

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";

    /**
     * Collects every error rather than stopping at the first. poolConfig must be non-null, because
     * it is dereferenced straight away.
     */
    @Override
	public List<String> validate(PoolConfig poolConfig) {

		List<String> errors = new ArrayList<>();
		
		CommonValidationHelper.validateRouteValue(errors, PoolConfig.POOL_ROUTE_VALUE, poolConfig.getPoolRouteValue());
		
		String connectionId = poolConfig.getDatabaseToolsConnectionId();
		if (connectionId == null || connectionId.isBlank()) {
			errors.add("databaseToolsConnectionId cannot be null or empty");
		}
		
		String jwtRoleClaim = poolConfig.getJwtProfileRoleClaimName();
		String jwtIssuer = poolConfig.getJwtProfileIssuer();
		String jwtJwkUrl = poolConfig.getJwtProfileJwkUrl();
		String jwtAudience = poolConfig.getJwtProfileAudience();
		String jwtAuthorizationServerUrl = poolConfig.getJwtProfileAuthorizationServerUrl();
	
		//Role based Jwt Profile
		if(jwtRoleClaim != null) {
			if(jwtJwkUrl == null || jwtIssuer == null || jwtAudience == null) {
				errors.add(String.format("%s , %s ,  %s cannot be null or empty",PoolConfig.JWT_PROFILE_JWK_URL,PoolConfig.JWT_PROFILE_ISSUER,PoolConfig.JWT_PROFILE_AUDIENCE));
			}
		}
		
		//Scope based Jwt Profile
		if(jwtJwkUrl != null) {
			if(jwtIssuer == null || jwtAudience == null) {
				errors.add(String.format("%s ,  %s cannot be null or empty",PoolConfig.JWT_PROFILE_ISSUER,PoolConfig.JWT_PROFILE_AUDIENCE));
			}

			// Only a syntax failure gives the "invalid url" message; a URI that parses is passed
			// to the shape checks, which may add several errors.
			try {
				URI jwkUri = new URI(jwtJwkUrl);
				validateJwtProfileJwkUrl(jwkUri, errors);
			} catch(URISyntaxException e) {
				errors.add(String.format("%s is invalid url", PoolConfig.JWT_PROFILE_JWK_URL));
			}
		}
		
		if(jwtIssuer != null) {
			if(jwtJwkUrl == null || jwtAudience == null) {
				errors.add(String.format("%s ,  %s cannot be null or empty",PoolConfig.JWT_PROFILE_JWK_URL,PoolConfig.JWT_PROFILE_AUDIENCE));
			}
		}

		// A blank URL is skipped. The normalized value is discarded, because only the exception's
		// reason is used here.
		if (jwtAuthorizationServerUrl != null && !jwtAuthorizationServerUrl.isBlank()) {
			try {
					PoolAuthorizationServerURLValidator.normalizeOptionalURL(jwtAuthorizationServerUrl);
			} catch (PoolAuthorizationServerURLValidator.ValidationException e) {
				switch (e.getFailureReason()) {
					case INVALID_SCHEME:
						errors.add(String.format("%s must use http:// or https://", PoolConfig.JWT_PROFILE_AUTHORIZATION_SERVER_URL));
						break;
					case INVALID_HOST:
					// An unparseable URL shares the host message with a missing host.
					case INVALID_URL:
						errors.add(String.format("%s must specify a valid host", PoolConfig.JWT_PROFILE_AUTHORIZATION_SERVER_URL));
						break;
					case INVALID_USER_INFO:
						errors.add(String.format("%s must not include embedded credentials", PoolConfig.JWT_PROFILE_AUTHORIZATION_SERVER_URL));
						break;
					// With all four FailureReason values handled above, this only runs if the enum
					// gains more.
					default:
						errors.add(String.format("%s is invalid url", PoolConfig.JWT_PROFILE_AUTHORIZATION_SERVER_URL));
						break;
				}
			}
		}

		CommonValidationHelper.checkGreaterThanOrEqualToZero(errors,PoolConfig.MIN_POOL_SIZE, poolConfig.getMinPoolSize());
		CommonValidationHelper.checkGreaterThanOrEqualToZero(errors,PoolConfig.MAX_POOL_SIZE, poolConfig.getMaxPoolSize());
		CommonValidationHelper.checkGreaterThanOrEqualToZero(errors,PoolConfig.INITIAL_POOL_SIZE, poolConfig.getInitialPoolSize());

		// Advanced properties are checked by the inherited base-class method and add to the same
		// list.
		validateAdvancedPropertiesListOfValues(poolConfig.getAdvancedProperties(), errors);
		return errors;
	}

	public List<String> validate(PoolConfig poolConfig, GlobalConfig gc) {
		List<String> errors = validate(poolConfig);
		if (poolConfig != null && gc != null) {
			ConfigEnums.MetaDataSource metaDataSource = gc.getMetadataSource();
			// With a CLOUD metadata source, a pool with database actions enabled is rejected; any
			// other status passes.
			if (metaDataSource == ConfigEnums.MetaDataSource.CLOUD && poolConfig.getDatabaseActionsStatus() == ConfigEnums.Action.ENABLED) {
				errors.add(String.format("%s is not supported when %s is %s", PoolConfig.DATABASE_ACTIONS_STATUS, "metadataSource", ConfigEnums.MetaDataSource.CLOUD));
			}
		}
		return errors;
	}

	/**
	 * Unlike the authorization server check, this collects errors instead of throwing, so a bad
	 * scheme and a missing host are both reported. Credentials are checked only once a host is
	 * present.
	 */
	private static void validateJwtProfileJwkUrl(URI jwkUri, List<String> errors) {
		String scheme = jwkUri.getScheme();
		String host = normalizeHost(jwkUri.getHost());

		if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
			errors.add(String.format("%s must use http:// or https://", PoolConfig.JWT_PROFILE_JWK_URL));
		}

		if (host == null || host.isBlank()) {
			errors.add(String.format("%s must specify a valid host", PoolConfig.JWT_PROFILE_JWK_URL));
		} else if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
			errors.add(String.format("%s must not include embedded credentials", PoolConfig.JWT_PROFILE_JWK_URL));
		}
	}

	/**
	 * Strips IPv6 brackets so that "[]" counts as a blank host; the length check keeps a lone "["
	 * from throwing in substring.
	 */
	private static String normalizeHost(String host) {
		if (host == null) {
			return null;
		}
		if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
			return host.substring(1, host.length() - 1);
		}
		return host;
	}
}
