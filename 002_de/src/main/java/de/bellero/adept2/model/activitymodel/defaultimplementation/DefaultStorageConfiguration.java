package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A stored configuration. The returned map and set are the ones of the object (the activity
 * repository's builder removes invalid fixed entries through the set's iterator); a
 * <code>null</code> value removes an inherited entry.
 */
public class DefaultStorageConfiguration implements StorageConfiguration {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> values;

	private final Set<String> fixedForChildren;

	/**
	 * @param values the values, copied; <code>null</code> for none
	 * @param fixedForChildren the entries fixed for the inheriting entities, copied;
	 *            <code>null</code> for none
	 */
	public DefaultStorageConfiguration(Map<String, String> values, Set<String> fixedForChildren) {
		// Both are copies, so later changes to the caller's arguments do not show here. Null gives
		// an empty map or set. The getters return these, so edits through them change this
		// configuration.
		this.values = (null == values) ? new HashMap<>() : new HashMap<>(values);
		this.fixedForChildren = (null == fixedForChildren) ? new HashSet<>() : new HashSet<>(fixedForChildren);
	}

	@Override
	public Map<String, String> getValues() {
		return values;
	}

	@Override
	public Set<String> getFixedForChildren() {
		return fixedForChildren;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares runtime classes, so an activity configuration never equals a plain
		// configuration with the same values. This keeps equals symmetric with the subclass
		// override.
		if (null == obj || obj.getClass() != getClass()) {
			return false;
		}
		DefaultStorageConfiguration other = (DefaultStorageConfiguration) obj;
		return values.equals(other.values) && fixedForChildren.equals(other.fixedForChildren);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal configurations get equal hashes.
		return 31 * values.hashCode() + fixedForChildren.hashCode();
	}

	@Override
	public String toString() {
		return "values=" + values + ", fixedForChildren=" + fixedForChildren;
	}
}
