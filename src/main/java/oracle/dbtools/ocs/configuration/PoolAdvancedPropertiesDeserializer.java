package oracle.dbtools.ocs.configuration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads {@link PoolAdvancedProperties} from a JSON object whose members are settings: a string,
 * number or boolean value is kept as its text, null as null. Any other value is refused.
 */
public class PoolAdvancedPropertiesDeserializer extends StdDeserializer<PoolAdvancedProperties> {

	public PoolAdvancedPropertiesDeserializer() {
		super(PoolAdvancedProperties.class);
	}

	@Override
	public PoolAdvancedProperties deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		if (!p.isExpectedStartObjectToken()) {
			return (PoolAdvancedProperties) ctxt.handleUnexpectedToken(PoolAdvancedProperties.class, p);
		}
		Map<String, String> properties = new LinkedHashMap<>();
		for (String name = p.nextFieldName(); name != null; name = p.nextFieldName()) {
			JsonToken value = p.nextToken();
			if (value == JsonToken.VALUE_NULL) {
				properties.put(name, null);
			} else if (value.isScalarValue()) {
				properties.put(name, p.getText());
			} else {
				return (PoolAdvancedProperties) ctxt.handleUnexpectedToken(String.class, p);
			}
		}
		return new PoolAdvancedProperties(properties);
	}

	private static final long serialVersionUID = 1L;
}
