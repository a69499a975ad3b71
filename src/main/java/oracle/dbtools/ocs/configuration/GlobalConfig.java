package oracle.dbtools.ocs.configuration;

/**
 * Configuration that applies to every pool.
 */
public class GlobalConfig extends BaseConfig {

	/**
	 * Where the REST service definitions are kept.
	 */
	private ConfigEnums.MetaDataSource metadataSource;

	public ConfigEnums.MetaDataSource getMetadataSource() {
		return metadataSource;
	}

	public void setMetadataSource(ConfigEnums.MetaDataSource metadataSource) {
		this.metadataSource = metadataSource;
	}
}
