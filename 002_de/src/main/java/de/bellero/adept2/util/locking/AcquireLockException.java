package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

/**
 * Thrown when a lock cannot be acquired, e.g. because another owner holds a conflicting lock.
 */
public class AcquireLockException extends LockException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param lockedObject the locked object
	 * @param requester the owner that wanted the lock
	 * @param lockType the type of the wanted lock
	 */
	public AcquireLockException(Object lockedObject, Object requester, String lockType) {
		// No owner is stored, so getLockOwner returns null. The explicit message replaces the
		// default one of LockException.
		super(lockedObject, null, lockType,
				String.format("'%s' cannot acquire the lock '%s' on '%s'.", requester, lockType, lockedObject));
	}

	/**
	 * @param lockedObject the locked object
	 * @param lockOwner the owner of the conflicting lock (or the conflicting lock's type)
	 * @param requester the owner that wanted the lock
	 * @param lockType the type of the wanted lock
	 */
	public AcquireLockException(Object lockedObject, Object lockOwner, Object requester, String lockType) {
		super(lockedObject, lockOwner, lockType, String.format("'%s' cannot acquire the lock '%s' on '%s', which is held by '%s'.",
				requester, lockType, lockedObject, lockOwner));
	}

	/**
	 * @param lockedObject the locked object
	 * @param lockOwner the owner of the conflicting lock
	 * @param ownersLockType the type of the conflicting lock
	 * @param requester the owner that wanted the lock
	 * @param lockType the type of the wanted lock
	 */
	public AcquireLockException(Object lockedObject, Object lockOwner, String ownersLockType, Object requester, String lockType) {
		// The conflicting lock's type appears only in the message; getLockType returns the wanted
		// type. For example: "'t1' cannot acquire the lock 'write' on 'doc', since 't2' holds the
		// lock 'read'."
		super(lockedObject, lockOwner, lockType,
				String.format("'%s' cannot acquire the lock '%s' on '%s', since '%s' holds the lock '%s'.", requester, lockType,
						lockedObject, lockOwner, ownersLockType));
	}
}
