/*
 * Callbacks the pool invokes, when a listener is set, after it creates, lends out, takes back,
 * reclaims or destroys an object.
 */
package de.bellero.adept2.util.objectpool.generic;

public interface ObjectPoolListener<T> {

	void objectCreated(T obj, int currObjCount);

	void objectCheckedOut(T obj, CallerTrace entryCallerTrace, PoolStats poolStats);

	void objectCheckedIn(T obj, CallerTrace checkOutCallerTrace, CallerTrace checkInCallerTrace, PoolStats poolStats);

	void objectReclaimed(T obj, ReclaimAction action, CallerTrace entryCallerTrace);

	/**
	 * ex is null when destruction succeeded, otherwise the exception destroy threw.
	 */
	void objectDestroyed(T obj, int currObjCount, Exception ex);
}
