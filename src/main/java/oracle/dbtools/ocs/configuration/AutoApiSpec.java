package oracle.dbtools.ocs.configuration;

/**
 * An API made automatically for a database object. With no alias, the object's name in lower case
 * forms the base path.
 */
public class AutoApiSpec extends ApiSpec {

	private String databaseObjectName;

	public String getDatabaseObjectName() {
		return databaseObjectName;
	}

	public void setDatabaseObjectName(String databaseObjectName) {
		this.databaseObjectName = databaseObjectName;
	}
}
