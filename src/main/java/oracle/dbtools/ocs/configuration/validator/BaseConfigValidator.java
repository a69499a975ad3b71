package oracle.dbtools.ocs.configuration.validator;

import java.util.List;
import java.util.Map;

import oracle.dbtools.ocs.configuration.PoolAdvancedProperties;

/**
 * Checks shared by the validators of configuration beans.
 *
 * @param <T> the type of bean
 */
public abstract class BaseConfigValidator<T> {

	/**
	 * Adds a message for each advanced property that has a list of values and is given a value
	 * outside it. Absent properties, and null properties, add nothing.
	 */
	protected void validateAdvancedPropertiesListOfValues(PoolAdvancedProperties properties, List<String> errors) {
		if (properties == null) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : LIST_OF_VALUES.entrySet()) {
			String value = properties.get(entry.getKey());
			if (value != null && !entry.getValue().contains(value)) {
				errors.add(String.format("%s.%s must be one of %s", ADVANCED_PROPERTIES, entry.getKey(),
						String.join(", ", entry.getValue())));
			}
		}
	}

	private static final String ADVANCED_PROPERTIES = "advancedProperties";

	private static final List<String> BOOLEAN = List.of("true", "false");

	/**
	 * The pool settings of the program whose values come from a fixed list.
	 */
	private static final Map<String, List<String>> LIST_OF_VALUES = Map.of(
			"feature.sdw", BOOLEAN,
			"feature.mcp", BOOLEAN,
			"database.api.enabled", BOOLEAN);
}
