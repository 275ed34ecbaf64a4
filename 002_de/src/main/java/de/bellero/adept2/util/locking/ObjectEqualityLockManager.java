package de.bellero.adept2.util.locking;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Locks objects (by equality) for the current thread, with read and write locks per object.
 *
 * @param <K> the type of the locked objects
 */
public class ObjectEqualityLockManager<K> {

	/** a thread lock whose lock count is given by the manager */
	public static class ManagedThreadLock extends ReentrantLock<Thread> {

		/**
		 * @param lockCount decides which threads share holds
		 * @param notification is told about locking and unlocking
		 * @param logger the logger
		 */
		public ManagedThreadLock(LockCount<Thread> lockCount, LockNotification<Thread> notification, Logger logger) {
			// This lock is handed to the manager as a class, not as an instance. The class stays
			// public and static with this constructor signature.
			super(lockCount, notification, logger);
		}
	}

	private final OptimisticObjectLockManager<K, Thread> manager;

	/**
	 * Creates a manager whose locks a thread may enter again.
	 *
	 * @param name the name of the manager, for messages
	 * @param logger the logger
	 * @throws InvocationTargetException if the locks cannot be instantiated
	 */
	public ObjectEqualityLockManager(String name, Logger logger) throws InvocationTargetException {
		// Reentrant by default.
		this(name, true, logger);
	}

	/**
	 * @param name the name of the manager, for messages
	 * @param reentrant whether a thread may enter its lock again (else it waits for itself)
	 * @param logger the logger
	 * @throws InvocationTargetException if the locks cannot be instantiated
	 */
	public ObjectEqualityLockManager(String name, boolean reentrant, Logger logger) throws InvocationTargetException {
		// EqualOwnerLockCount lets the same Thread enter its lock again. With UnsharedLockCount a
		// thread asking for a lock it already holds waits for itself.
		this.manager = new OptimisticObjectLockManager<>(
				reentrant ? LockCount.EqualOwnerLockCount.class : LockCount.UnsharedLockCount.class, ManagedThreadLock.class, name,
				logger);
	}

	/**
	 * Locks the object for the current thread, waiting as long as necessary.
	 *
	 * @param write whether the write lock (else the read lock) is wanted
	 * @param object the object
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void getLockForObject(boolean write, K object) throws InterruptedException {
		// The owner is always the calling thread, so each lock must be released by the same thread
		// with the same write flag.
		manager.getLockForObject(write, Thread.currentThread(), object);
	}

	/**
	 * Locks the object for the current thread, waiting at most the given time.
	 *
	 * @param write whether the write lock (else the read lock) is wanted
	 * @param object the object
	 * @param timeout the maximum time to wait in milliseconds
	 * @throws InterruptedException if interrupted while waiting
	 * @throws TimeoutException if the lock could not be got in time
	 */
	public void getLockForObject(boolean write, K object, long timeout) throws InterruptedException, TimeoutException {
		// The timeout is in milliseconds.
		manager.getLockForObject(write, Thread.currentThread(), object, timeout);
	}

	/**
	 * Releases one hold of the current thread on the object.
	 *
	 * @param write whether the write lock (else the read lock) is released
	 * @param object the object
	 * @throws ReleaseLockException if the current thread does not hold the lock
	 */
	public void unlockObject(boolean write, K object) throws ReleaseLockException {
		// This releases one hold only, so a thread that locked an object twice must unlock it
		// twice.
		manager.unlockObject(write, Thread.currentThread(), object);
	}

	/**
	 * @param write whether the write lock (else the read lock) is meant
	 * @param object the object
	 * @return whether the current thread holds the lock on the object
	 */
	public boolean hasLock(boolean write, K object) {
		// Answers only for the calling thread, not whether another thread holds the lock.
		return manager.hasLock(write, Thread.currentThread(), object);
	}
}
