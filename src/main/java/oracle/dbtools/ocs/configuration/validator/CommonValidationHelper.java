package oracle.dbtools.ocs.configuration.validator;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of single configuration values. Each adds a message naming the property to the list of
 * errors when the value is refused.
 */
public final class CommonValidationHelper {

	private CommonValidationHelper() {
	}

	/**
	 * A route value is required: it is the path segment that selects the pool, so it is made of
	 * letters, digits, underscores and hyphens.
	 */
	public static void validateRouteValue(List<String> errors, String name, String value) {
		if (value == null || value.isBlank()) {
			errors.add(String.format("%s cannot be null or empty", name));
		} else if (!ROUTE_VALUE.matcher(value).matches()) {
			errors.add(String.format("%s must contain only letters, digits, underscores and hyphens", name));
		}
	}

	/**
	 * A null value passes; any other must be one or more letters, digits or underscores.
	 */
	public static void validateAlphaNumericUnderscore(List<String> errors, String name, String value) {
		if (value != null && !ALPHANUMERIC_UNDERSCORE.matcher(value).matches()) {
			errors.add(String.format("%s must contain only letters, digits and underscores", name));
		}
	}

	/**
	 * A null value passes.
	 */
	public static void checkGreaterThanOrEqualToZero(List<String> errors, String name, Integer value) {
		if (value != null && value < 0) {
			errors.add(String.format("%s must be greater than or equal to 0", name));
		}
	}

	private static final Pattern ALPHANUMERIC_UNDERSCORE = Pattern.compile("[A-Za-z0-9_]+");
	private static final Pattern ROUTE_VALUE = Pattern.compile("[A-Za-z0-9_-]+");
}
