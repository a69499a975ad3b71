package oracle.dbtools.ocs.configuration.validator;

import java.util.Collection;
import java.util.List;

/**
 * Checks a configuration bean.
 *
 * @param <T> the type of bean
 */
public interface ConfigValidator<T> {

	/**
	 * @return a message for each fault found; empty when the bean is valid
	 */
	List<String> validate(T config);

	/**
	 * @return true for a null or empty collection
	 */
	default boolean isEmpty(Collection<?> values) {
		return values == null || values.isEmpty();
	}
}
