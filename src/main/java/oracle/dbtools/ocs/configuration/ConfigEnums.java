package oracle.dbtools.ocs.configuration;

/**
 * The lists of values of the configuration beans. JSON gives them by constant name.
 */
public final class ConfigEnums {

	private ConfigEnums() {
	}

	/**
	 * Whether a pool feature is on.
	 */
	public enum Action {
		ENABLED, DISABLED
	}

	/**
	 * Where the REST service definitions are kept: in the cloud service's own store or in the
	 * database.
	 */
	public enum MetaDataSource {
		CLOUD, DATABASE
	}

	/**
	 * The ways a client may authenticate to an API.
	 */
	public enum AuthType {
		BASIC, BEARER
	}
}
