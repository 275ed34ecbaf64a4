package de.bellero.adept2.util.locking;

/**
 * Is told by a {@link ReentrantLock} when it is locked and unlocked. The methods are called while
 * the lock's internal monitor is held; they must be short and must not wait for other locks.
 *
 * @param <O> the type of the lock's owners
 */
public interface LockNotification<O> {

	/**
	 * @param reLock the lock
	 * @param writeLock whether the write lock (else a read lock) was locked
	 * @param lockingObject the owner that locked it
	 * @param lockCount the number of holds counted for the owner now
	 */
	void locked(ReentrantLock<O> reLock, boolean writeLock, O lockingObject, int lockCount);

	/**
	 * @param reLock the lock
	 * @param writeLock whether the write lock (else a read lock) was unlocked
	 * @param isLocked whether any owner still holds the lock (read or write)
	 * @param waitersForLock whether owners wait for the lock
	 * @param lockingObject the owner that unlocked it
	 * @param lockCount the number of holds left counted for the owner
	 */
	void unlocked(ReentrantLock<O> reLock, boolean writeLock, boolean isLocked, boolean waitersForLock, O lockingObject,
			int lockCount);
}
