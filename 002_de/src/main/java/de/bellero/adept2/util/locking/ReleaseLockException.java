package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

/**
 * Thrown when a lock cannot be released, e.g. because the releasing owner does not hold it.
 */
public class ReleaseLockException extends LockException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param lockedObject the object of the lock
	 * @param isLocked whether the object is locked at all
	 * @param releaser the owner that wanted to release the lock
	 * @param lockType the type of the lock
	 */
	public ReleaseLockException(Object lockedObject, boolean isLocked, Object releaser, String lockType) {
		// No lock owner is passed on. The message says "held by another owner" or "not locked".
		super(lockedObject, null, lockType, String.format("'%s' cannot release the lock '%s' on '%s', which is %s.", releaser,
				lockType, lockedObject, isLocked ? "held by another owner" : "not locked"));
	}

	/**
	 * @param lockedObject the object of the lock
	 * @param lockOwner the owner that holds the lock
	 * @param releaser the owner that wanted to release the lock
	 * @param lockType the type of the lock
	 */
	public ReleaseLockException(Object lockedObject, Object lockOwner, Object releaser, String lockType) {
		// The message names the current holder.
		super(lockedObject, lockOwner, lockType, String.format("'%s' cannot release the lock '%s' on '%s', which is held by '%s'.",
				releaser, lockType, lockedObject, lockOwner));
	}
}
