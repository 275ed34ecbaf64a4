package de.bellero.adept2.util;

import com.google.common.collect.ConcurrentHashMultiset;

/**
 * Thread-safe counters per object (by equality), e.g. how often a thread has entered a section.
 * Objects whose count drops to 0 are forgotten. The counting is done by Guava's
 * {@link ConcurrentHashMultiset}.
 *
 * @param <T> the type of the counted objects
 */
public class ObjectCounting<T> {

	private final ConcurrentHashMultiset<T> counts = ConcurrentHashMultiset.create();

	/**
	 * @param obj the object
	 * @return the count of the object after increasing it by 1
	 */
	public long increaseAndGetCount(T obj) {
		// The multiset returns the count before adding, hence the +1; a first call gives 1.
		return counts.add(obj, 1) + 1L;
	}

	/**
	 * @param obj the object
	 * @return the count of the object after decreasing it by 1; a count of 0 is left unchanged
	 */
	public long decreaseAndGetCount(T obj) {
		// Remove returns the count before removing and removes nothing from 0. Without the max, an
		// unknown object would give -1.
		return Math.max(0L, counts.remove(obj, 1) - 1L);
	}

	/**
	 * @param obj the object
	 * @return the current count of the object
	 */
	public long getCount(T obj) {
		// Unknown objects count 0, and the multiset rejects null objects.
		return counts.count(obj);
	}
}
