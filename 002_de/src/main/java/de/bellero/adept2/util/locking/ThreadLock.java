package de.bellero.adept2.util.locking;

import java.util.logging.Logger;

/**
 * A {@link ReentrantLock} owned by threads: a thread may enter its hold again.
 */
public class ThreadLock extends ReentrantLock<Thread> {

	/**
	 * @param logger the logger
	 * @throws ReflectiveOperationException if the lock count cannot be instantiated
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ThreadLock(Logger logger) throws ReflectiveOperationException {
		// Raw cast because a class literal cannot carry the type argument Thread. No notification
		// is given.
		super((Class) LockCount.EqualOwnerLockCount.class, null, logger);
	}
}
