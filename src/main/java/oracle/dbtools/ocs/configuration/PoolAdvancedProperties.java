package oracle.dbtools.ocs.configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Further settings of a pool, by setting name (for example <code>feature.sdw</code>). Each value
 * is kept as text, as the configuration gave it, so that a validator can report a value outside
 * its list of values.
 */
public class PoolAdvancedProperties {

	public PoolAdvancedProperties(Map<String, String> properties) {
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
	}

	/**
	 * @return the text of the setting, or null when it is absent or given as null
	 */
	public String get(String name) {
		return properties.get(name);
	}

	private final Map<String, String> properties;
}
