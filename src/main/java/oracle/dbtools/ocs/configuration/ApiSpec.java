package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * An API of a pool: its key, the alias that forms its base path <code>/ALIAS/</code>, and how its
 * clients authenticate (security schemes, with either roles or a scope).
 */
public class ApiSpec {

	private String key;
	private String alias;
	private List<ConfigEnums.AuthType> securitySchemes;
	private List<String> roles;
	private String scope;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<ConfigEnums.AuthType> getSecuritySchemes() {
		return securitySchemes;
	}

	public void setSecuritySchemes(List<ConfigEnums.AuthType> securitySchemes) {
		this.securitySchemes = securitySchemes;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
