package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key-value pairs: attributes of a {@link FileroSchema} and a value of each one's type.
 */
public class FileroTypedValues {

	private final Map<FileroSchema.Attribute<?>, Object> values = new LinkedHashMap<>();

	/**
	 * The type parameter ties each value to its attribute's type. A second put for the same
	 * attribute replaces the value but keeps its first place.
	 */
	public <T> FileroTypedValues put(FileroSchema.Attribute<T> attribute, T value) {
		values.put(attribute, value);
		return this;
	}

	public Map<FileroSchema.Attribute<?>, Object> asMap() {
		// This is a read-only view, so later puts show through it.
		return Collections.unmodifiableMap(values);
	}

}
