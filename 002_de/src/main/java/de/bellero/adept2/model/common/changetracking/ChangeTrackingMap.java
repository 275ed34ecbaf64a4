package de.bellero.adept2.model.common.changetracking;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;

/**
 * Tracks the changes of the inner elements of a property: element key to the combined change.
 *
 * @param <K> the type of the keys of the elements
 */
public class ChangeTrackingMap<K> extends HashMap<K, ChangeType> {

	private static final long serialVersionUID = 1L;

	/** combines the successive changes of an element */
	private final ChangeCombiner combiner;

	/**
	 * @param combiner combines the successive changes of an element
	 */
	public ChangeTrackingMap(ChangeCombiner combiner) {
		this.combiner = ArgChecks.notNull(combiner, "combiner");
	}

	/**
	 * Records a change of an element, combined with the changes recorded before. An element
	 * whose changes cancel each other out is no longer tracked.
	 *
	 * @param key the key of the element
	 * @param change the change
	 */
	public void change(K key, ChangeType change) {
		// An untracked element yields null here, so its first change is combined with null. A null
		// result means the changes cancel out, and the entry is dropped instead of stored.
		ChangeType combined = combiner.combineChanges(get(key), change);
		if (null == combined) {
			remove(key);
		} else {
			put(key, combined);
		}
	}
}
