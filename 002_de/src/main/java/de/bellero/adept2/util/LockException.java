package de.bellero.adept2.util;

/**
 * Thrown when an object cannot be locked or unlocked. It names the locked object, the type of the
 * lock and, if known, the current owner of the conflicting lock.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the locked object */
	private final Object lockedObject;

	/** the owner of the conflicting lock, if any */
	private final Object lockOwner;

	/** the type of the lock */
	private final String lockType;

	/**
	 * @param lockedObject the locked object
	 * @param lockType the type of the lock
	 */
	public LockException(Object lockedObject, String lockType) {
		// Passes no owner, so the default message has no "held by" part and getLockOwner returns
		// null.
		this(lockedObject, null, lockType);
	}

	/**
	 * @param lockedObject the locked object
	 * @param lockOwner the owner of the conflicting lock, may be <code>null</code>
	 * @param lockType the type of the lock
	 */
	public LockException(Object lockedObject, Object lockOwner, String lockType) {
		this(lockedObject, lockOwner, lockType, null);
	}

	/**
	 * @param lockedObject the locked object
	 * @param lockOwner the owner of the conflicting lock, may be <code>null</code>
	 * @param lockType the type of the lock
	 * @param message an explanation; <code>null</code> gives a message made of the other fields
	 */
	public LockException(Object lockedObject, Object lockOwner, String lockType, String message) {
		// The default message is built from the toString forms at construction time. For example,
		// type "write", object "doc" and owner "t2" give "Lock 'write' on 'doc' failed (held by
		// 't2')."
		super(null != message ? message
				: String.format("Lock '%s' on '%s' failed%s.", lockType, lockedObject,
						null == lockOwner ? "" : String.format(" (held by '%s')", lockOwner)));
		// The fields are kept even when an explicit message is given, so callers can read them
		// apart from the text.
		this.lockedObject = lockedObject;
		this.lockOwner = lockOwner;
		this.lockType = lockType;
	}

	/**
	 * @return the locked object
	 */
	public Object getLockedObject() {
		return lockedObject;
	}

	/**
	 * @return the owner of the conflicting lock or <code>null</code>
	 */
	public Object getLockOwner() {
		return lockOwner;
	}

	/**
	 * @return the type of the lock
	 */
	public String getLockType() {
		return lockType;
	}
}
