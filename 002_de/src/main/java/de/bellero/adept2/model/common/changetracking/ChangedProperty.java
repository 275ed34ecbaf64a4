package de.bellero.adept2.model.common.changetracking;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A changed property of an object, with the changes of its inner elements if the property is a
 * collection. Two changed properties are equal if they concern the same property.
 *
 * @param <T> the type of the keys of the inner elements
 */
public class ChangedProperty<T extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the name of the property */
	private final String property;

	/** the changes of the inner elements, <code>null</code> if not tracked */
	private final Map<T, ChangeType> changedInnerElements;

	/**
	 * @param property the name of the property
	 * @param changedInnerElements the changes of the inner elements (kept, not copied),
	 *            <code>null</code> if not tracked
	 */
	public ChangedProperty(String property, Map<T, ChangeType> changedInnerElements) {
		this.property = ArgChecks.notNull(property, "property");
		this.changedInnerElements = changedInnerElements;
	}

	/**
	 * @return the name of the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @return the changes of the inner elements, empty if not tracked
	 */
	public Map<T, ChangeType> getChangedInnerElements() {
		// The kept map is wrapped as a read-only view, so changes its owner makes later still show
		// through here.
		return (null == changedInnerElements) ? Collections.emptyMap() : Collections.unmodifiableMap(changedInnerElements);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the name counts, so a set holds one entry per property whatever its inner changes
		// are. hashCode uses the name alone to match.
		return obj instanceof ChangedProperty<?> && property.equals(((ChangedProperty<?>) obj).property);
	}

	@Override
	public int hashCode() {
		return property.hashCode();
	}

	@Override
	public String toString() {
		return (null == changedInnerElements || changedInnerElements.isEmpty()) ? property : property + changedInnerElements;
	}
}
