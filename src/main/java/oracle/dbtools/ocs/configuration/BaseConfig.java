package oracle.dbtools.ocs.configuration;

/**
 * What every configuration bean has: the name shown for it.
 */
public class BaseConfig {

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
