package de.bellero.adept2.model.common.changetracking;

import java.util.Objects;

/**
 * The kinds of changes of a tracked element.
 */
public enum ChangeType {
	/** the element has been added */
	ADDED,

	/** the element has been changed */
	CHANGED,

	/** the element has been removed */
	REMOVED;

	/**
	 * Gets the change between two values of an element.
	 *
	 * @param oldValue the old value, <code>null</code> if the element did not exist
	 * @param newValue the new value, <code>null</code> if the element does not exist
	 * @return {@link #ADDED}, {@link #REMOVED} or {@link #CHANGED}; <code>null</code> if the
	 *         values are equal
	 */
	public static ChangeType getChangeType(Object oldValue, Object newValue) {
		ChangeType ret;
		// Equality is tested first, so two nulls give null rather than ADDED. Only unequal values
		// reach the null checks that tell added from removed.
		if (Objects.equals(oldValue, newValue)) {
			ret = null;
		} else if (null == oldValue) {
			ret = ADDED;
		} else if (null == newValue) {
			ret = REMOVED;
		} else {
			ret = CHANGED;
		}
		return ret;
	}
}
