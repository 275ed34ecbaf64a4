package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values of FILERO attributes, keyed by the attribute constants of the schema, e.g. the exact values of
 * {@link FileroConnection#exactSearch(FileroSearchType, String, FileroTypedValues)}.
 */
public class FileroTypedValues {

	/**
	 * LinkedHashMap keeps first-insertion order; replacing a value keeps the attribute's original
	 * place, which getAttributes reports.
	 */
	private final Map<FileroSchema.Attribute<?>, Object> values = new LinkedHashMap<>();

	/**
	 * Sets the value of an attribute; a value set before is replaced.
	 *
	 * @return this object, so that calls can be chained
	 */
	public <T> FileroTypedValues put(FileroSchema.Attribute<T> attribute, T value) {
		if (attribute == null) {
			throw new NullPointerException("'attribute' must not be null");
		}
		values.put(attribute, value);
		return this;
	}

	/**
	 * @return the value of the attribute, or null if none was set
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(FileroSchema.Attribute<T> attribute) {
		// Unchecked cast; it holds because put ties each value to its attribute's type.
		return (T) values.get(attribute);
	}

	/**
	 * @return the attributes with a value, in the order they were first set
	 */
	public Set<FileroSchema.Attribute<?>> getAttributes() {
		return Collections.unmodifiableSet(values.keySet());
	}
}
