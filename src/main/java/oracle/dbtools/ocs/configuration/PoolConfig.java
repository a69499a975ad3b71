/*
 * Holds one pool's settings as a mutable bean that Jackson fills from configuration and that
 * PoolConfigValidator and AutoAPISpecValidator read through the getters. Every field starts null,
 * and each setter stores its value unchanged, except the authorization server URL setter, which
 * trims the value and turns a blank one into null. The string constants give validators the
 * property names to put in their error messages.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Pool configuration bean. Each field's property name is also held in a constant below, so that
 * validation messages name the same key the configuration uses.
 */
public class PoolConfig extends BaseConfig {

	/**
	 * Advanced properties are bound through a dedicated deserializer, not Jackson's default bean
	 * mapping.
	 */
	@JsonDeserialize(using = PoolAdvancedPropertiesDeserializer.class)
	private PoolAdvancedProperties advancedProperties;
	
	private List<ApiSpec> apiSpecs;
	
	/**
	 * AutoAPISpecValidator walks this list to find clashing base paths, and it reports nothing
	 * when the list is null or empty.
	 */
	private List<AutoApiSpec> autoApiSpecs;
	
	/**
	 * The two-argument PoolConfigValidator.validate compares this with GlobalConfig's
	 * metadataSource, and a null status never triggers that error.
	 */
	private ConfigEnums.Action databaseActionsStatus;
		
	/**
	 * PoolConfigValidator reports an error when this is null or blank, so in practice a pool needs
	 * it.
	 */
	private String databaseToolsConnectionId;

	/**
	 * The pool sizes are Integer rather than int, so an absent value stays null instead of reading
	 * as zero.
	 */
	private Integer initialPoolSize;
	/**
	 * AutoAPISpecValidator treats the JWT profile as configured only when audience, issuer and JWK
	 * URL are all non-null. A non-null role claim name then switches it from scope-based to
	 * role-based.
	 */
	private String jwtProfileAudience;
	/**
	 * PoolConfigValidator requires audience and issuer whenever the JWK URL is set, and requires
	 * JWK URL and audience whenever the issuer is set. These checks test only for null, so empty
	 * strings pass them.
	 */
	private String jwtProfileIssuer;
	
	/**
	 * When set, PoolConfigValidator parses this as a URI and adds errors for a scheme other than
	 * http or https, for a missing host, or for embedded credentials.
	 */
	private String jwtProfileJwkUrl;
	
	/**
	 * A non-null value makes PoolConfigValidator require the JWK URL, issuer and audience
	 * together.
	 */
	private String jwtProfileRoleClaimName;
	/**
	 * PoolConfigValidator checks this through PoolAuthorizationServerURLValidator but keeps the
	 * stored text, not the normalized URL.
	 */
	private String jwtProfileAuthorizationServerUrl;
	
	/**
	 * PoolConfigValidator checks each of the three sizes on its own with
	 * checkGreaterThanOrEqualToZero.
	 */
	private Integer maxPoolSize;
	private Integer minPoolSize;
	private String poolRouteValue;
	
	private ConfigEnums.Action restEnabledSqlStatus;
	
	/**
	 * These values must match the field names, because error messages use them as property keys.
	 */
	public static final String DATABASE_ACTIONS_STATUS = "databaseActionsStatus";

	public static final String DATABASE_TOOLS_CONNECTION_ID = "databaseToolsConnectionId";
	public static final String DISPLAYNAME = "displayName";
	public static final String INITIAL_POOL_SIZE= "initialPoolSize";
	public static final String JWT_PROFILE_JWK_URL = "jwtProfileJwkUrl";
	public static final String JWT_PROFILE_AUDIENCE= "jwtProfileAudience";
	public static final String JWT_PROFILE_ISSUER= "jwtProfileIssuer";
	public static final String JWT_PROFILE_ROLE_CLAIM = "jwtProfileRoleClaimName";
	public static final String JWT_PROFILE_AUTHORIZATION_SERVER_URL = "jwtProfileAuthorizationServerUrl";
	public static final String MAX_POOL_SIZE = "maxPoolSize";
	public static final String MIN_POOL_SIZE = "minPoolSize";
	public static final String POOL_ROUTE_VALUE = "poolRouteValue";
	public static final String REST_ENABLED_SQL_STATUS = "restEnabledSqlStatus";


	
	public PoolAdvancedProperties getAdvancedProperties() {
		return advancedProperties;
	}

	public void setAdvancedProperties(PoolAdvancedProperties advancedProperties) {
		this.advancedProperties = advancedProperties;
	}

	public List<ApiSpec> getApiSpecs() {
		return apiSpecs;
	}

	public void setApiSpecs(List<ApiSpec> apiSpecs) {
		this.apiSpecs = apiSpecs;
	}
	
	public List<AutoApiSpec> getAutoApiSpecs() {
		return autoApiSpecs;
	}

	public void setAutoApiSpecs(List<AutoApiSpec> autoApiSpecs) {
		this.autoApiSpecs = autoApiSpecs;
	}

	public ConfigEnums.Action getDatabaseActionsStatus() {
		return databaseActionsStatus;
	}
	public void setDatabaseActionsStatus(ConfigEnums.Action databaseActionsStatus) {
		this.databaseActionsStatus = databaseActionsStatus;
	}
	public String getDatabaseToolsConnectionId() {
		return databaseToolsConnectionId;
	}
	public void setDatabaseToolsConnectionId(String databaseToolsConnectionId) {
		this.databaseToolsConnectionId = databaseToolsConnectionId;
	}
	public Integer getInitialPoolSize() {
		return initialPoolSize;
	}
	public void setInitialPoolSize(Integer initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}
	public String getJwtProfileAudience() {
		return jwtProfileAudience;
	}
	public void setJwtProfileAudience(String jwtProfileAudience) {
		this.jwtProfileAudience = jwtProfileAudience;
	}
	public String getJwtProfileIssuer() {
		return jwtProfileIssuer;
	}
	public void setJwtProfileIssuer(String jwtProfileIssuer) {
		this.jwtProfileIssuer = jwtProfileIssuer;
	}
	public String getJwtProfileJwkUrl() {
		return jwtProfileJwkUrl;
	}
	public void setJwtProfileJwkUrl(String jwtProfileJwkUrl) {
		this.jwtProfileJwkUrl = jwtProfileJwkUrl;
	}
	public String getJwtProfileRoleClaimName() {
		return jwtProfileRoleClaimName;
	}
	public void setJwtProfileRoleClaimName(String jwtProfileRoleClaimName) {
		this.jwtProfileRoleClaimName = jwtProfileRoleClaimName;
	}
	public String getJwtProfileAuthorizationServerUrl() {
		return jwtProfileAuthorizationServerUrl;
	}

	public void setJwtProfileAuthorizationServerUrl(String jwtProfileAuthorizationServerUrl) {
		if (jwtProfileAuthorizationServerUrl == null) {
			this.jwtProfileAuthorizationServerUrl = null;
		} else {
			String normalizedUrl = jwtProfileAuthorizationServerUrl.trim();
			this.jwtProfileAuthorizationServerUrl = normalizedUrl.isEmpty() ? null : normalizedUrl;
		}
	}
	
	public Integer getMaxPoolSize() {
		return maxPoolSize;
	}
	public void setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	public Integer getMinPoolSize() {
		return minPoolSize;
	}
	public void setMinPoolSize(Integer minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	public String getPoolRouteValue() {
		return poolRouteValue;
	}
	public void setPoolRouteValue(String poolRouteValue) {
		this.poolRouteValue = poolRouteValue;
	}
	public ConfigEnums.Action getRestEnabledSqlStatus() {
		return restEnabledSqlStatus;
	}
	public void setRestEnabledSqlStatus(ConfigEnums.Action restEnabledSqlStatus) {
		this.restEnabledSqlStatus = restEnabledSqlStatus;
	} 
	
}
