package de.bellero.adept2.util.objectpool.generic;

/**
 * The figures of an object pool at one point in time.
 */
public class PoolStats {

	private final int availableSlots;
	private final int maxObjectCount;
	private final int availableObjectCount;
	private final int objectCount;

	/**
	 * @param availableSlots the number of objects that can still be checked out
	 * @param maxObjectCount the maximum number of checked out objects
	 * @param availableObjectCount the number of idle objects in the pool
	 * @param objectCount the number of objects the pool manages
	 */
	public PoolStats(int availableSlots, int maxObjectCount, int availableObjectCount, int objectCount) {
		// The figures are taken as given; no relation between them is checked.
		this.availableSlots = availableSlots;
		this.maxObjectCount = maxObjectCount;
		this.availableObjectCount = availableObjectCount;
		this.objectCount = objectCount;
	}

	@Override
	public String toString() {
		// E.g. (3, 8, 1, 6) prints as "slots 3/8, objects 6 (1 available)".
		return String.format("slots %d/%d, objects %d (%d available)", availableSlots, maxObjectCount, objectCount,
				availableObjectCount);
	}
}
