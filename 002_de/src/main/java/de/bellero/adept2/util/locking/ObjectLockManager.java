package de.bellero.adept2.util.locking;

import java.util.concurrent.TimeoutException;

/**
 * Locks objects (by equality) for owners, with read and write locks per object.
 *
 * @param <K> the type of the locked objects
 * @param <O> the type of the owners
 */
public interface ObjectLockManager<K, O> {

	/**
	 * Locks the object for the owner, waiting as long as necessary.
	 *
	 * @param write whether the write lock (else the read lock) is wanted
	 * @param owner the owner
	 * @param object the object
	 * @throws InterruptedException if interrupted while waiting
	 */
	void getLockForObject(boolean write, O owner, K object) throws InterruptedException;

	/**
	 * Locks the object for the owner, waiting at most the given time.
	 *
	 * @param write whether the write lock (else the read lock) is wanted
	 * @param owner the owner
	 * @param object the object
	 * @param timeout the maximum time to wait in milliseconds
	 * @throws InterruptedException if interrupted while waiting
	 * @throws TimeoutException if the lock could not be got in time
	 */
	void getLockForObject(boolean write, O owner, K object, long timeout) throws InterruptedException, TimeoutException;

	/**
	 * Releases one hold of the owner on the object.
	 *
	 * @param write whether the write lock (else the read lock) is released
	 * @param owner the owner
	 * @param object the object
	 * @throws ReleaseLockException if the owner does not hold the lock
	 */
	void unlockObject(boolean write, O owner, K object) throws ReleaseLockException;

	/**
	 * @param write whether the write lock (else the read lock) is meant
	 * @param owner the owner
	 * @param object the object
	 * @return whether the owner holds the lock on the object
	 */
	boolean hasLock(boolean write, O owner, K object);
}
