package de.bellero.adept2.util.locking;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link ObjectLockManager} that keeps a {@link ReentrantLock} per locked object only while it is
 * held or waited for. Locks are created optimistically: an owner that got a lock which was dropped
 * from the manager in the meantime releases it and tries again. The locks are instances of a given
 * lock class with a public constructor <code>(LockCount, LockNotification, Logger)</code>, each with
 * a new instance of a given lock count class.
 *
 * @param <K> the type of the locked objects
 * @param <O> the type of the owners
 */
public class OptimisticObjectLockManager<K, O> implements ObjectLockManager<K, O> {

	/**
	 * Drops a lock from the manager when it is free and nobody waits for it.
	 */
	private class Cleanup implements LockNotification<O> {

		private final K object;

		Cleanup(K object) {
			this.object = object;
		}

		@Override
		public void locked(ReentrantLock<O> reLock, boolean writeLock, O lockingObject, int lockCount) {
			// nothing to clean
		}

		@Override
		public void unlocked(ReentrantLock<O> reLock, boolean writeLock, boolean isLocked, boolean waitersForLock,
				O lockingObject, int lockCount) {
			if (!isLocked && !waitersForLock) {
				// Removes the entry only while it still maps to this very lock, so a newer lock
				// made for the same object after an earlier drop stays in place.
				locks.remove(object, reLock);
			}
		}
	}

	/** the locks by object */
	protected final ConcurrentMap<K, ReentrantLock<O>> locks = new ConcurrentHashMap<>();

	/** the name of the manager, for messages */
	protected final String name;

	/** the logger */
	protected final Logger logger;

	private final Constructor<? extends LockCount<O>> lockCountConstructor;
	private final Constructor<? extends ReentrantLock<O>> lockConstructor;

	/**
	 * @param lockCountClass the class of the lock counts, with a public no-argument constructor
	 * @param lockClass the class of the locks, with a public constructor
	 *            <code>(LockCount, LockNotification, Logger)</code>
	 * @param name the name of the manager, for messages
	 * @param logger the logger
	 * @throws InvocationTargetException if a trial instantiation of the lock count or the lock fails
	 * @throws IllegalArgumentException if the classes lack the constructors
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public OptimisticObjectLockManager(Class<? extends LockCount> lockCountClass, Class<? extends ReentrantLock> lockClass,
			String name, Logger logger) throws InvocationTargetException {
		this.name = name;
		this.logger = logger;
		try {
			this.lockCountConstructor = (Constructor<? extends LockCount<O>>) lockCountClass.getConstructor();
			this.lockConstructor = (Constructor<? extends ReentrantLock<O>>) lockClass.getConstructor(LockCount.class,
					LockNotification.class, Logger.class);
		}
		catch (NoSuchMethodException nsme) {
			String msg = "The lock count class '%s' or the lock class '%s' of the lock manager '%s' lacks the needed public constructor.";
			throw new IllegalArgumentException(String.format(msg, lockCountClass.getName(), lockClass.getName(), name), nsme);
		}
		// try once, so that problems show at construction
		createLock(null);
	}

	/**
	 * @param object the object the lock is for
	 * @return a new lock for the object
	 * @throws InvocationTargetException if the constructor of the lock count or the lock fails
	 */
	protected ReentrantLock<O> createLock(K object) throws InvocationTargetException {
		try {
			// Each lock gets its own fresh lock count and a Cleanup bound to its object. The trial
			// lock from the constructor has a null object, but it is never locked, so its Cleanup
			// never runs.
			return lockConstructor.newInstance(lockCountConstructor.newInstance(), new Cleanup(object), logger);
		}
		catch (InstantiationException | IllegalAccessException e) {
			String msg = "The lock manager '%s' cannot instantiate its locks.";
			throw new IllegalArgumentException(String.format(msg, name), e);
		}
	}

	private ReentrantLock<O> newLock(K object) {
		try {
			return createLock(object);
		}
		catch (InvocationTargetException ite) {
			String msg = "The lock manager '%s' cannot create a lock for '%s'.";
			// The constructor's own exception becomes the cause. Thrown inside computeIfAbsent, it
			// leaves no mapping behind.
			throw new IllegalStateException(String.format(msg, name, object), ite.getCause());
		}
	}

	@Override
	public void getLockForObject(boolean write, O owner, K object) throws InterruptedException {
		try {
			// -1 means no limit.
			lock(write, owner, object, -1);
		}
		catch (TimeoutException te) {
			// cannot happen without a timeout
			throw new IllegalStateException(te);
		}
	}

	@Override
	public void getLockForObject(boolean write, O owner, K object, long timeout) throws InterruptedException, TimeoutException {
		// A negative timeout becomes 0, which means one try without waiting, never an unlimited
		// wait.
		lock(write, owner, object, Math.max(0, timeout));
	}

	private void lock(boolean write, O owner, K object, long timeout) throws InterruptedException, TimeoutException {
		// Computed once, so retries after a dropped lock share the one deadline.
		long end = timeout >= 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		ReentrantLock<O> lock;
		while (true) {
			// Between this call and the owner becoming a waiter in lock(), another owner may
			// release the last hold; Cleanup then sees no waiters and drops this lock from the
			// map.
			lock = locks.computeIfAbsent(object, this::newLock);
			ReentrantLock<O>.Lock l = write ? lock.writeLock() : lock.readLock();
			if (timeout >= 0) {
				// The remaining time, clamped at 0 so that a late retry still gets one attempt.
				l.lock(owner, Math.max(0, end - System.currentTimeMillis()));
			}
			else {
				l.lock(owner);
			}
			// the lock may have been dropped while this owner waited for it
			if (locks.get(object) == lock) {
				break;
			}
			// Releasing the hold on the dropped lock leaves the newer mapping alone, because
			// Cleanup removes only its own lock.
			l.unlock(owner);
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Lock manager '%s': the lock for '%s' was dropped while '%s' waited for it. Trying again.";
				logger.finer(String.format(msg, name, object, owner));
			}
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Lock manager '%s': '%s' locked '%s' (%s).", name, owner, object, write ? "write" : "read"));
		}
	}

	@Override
	public void unlockObject(boolean write, O owner, K object) throws ReleaseLockException {
		ReentrantLock<O> lock = locks.get(object);
		String type = String.format("%s (%s)", name, write ? "write" : "read");
		// Cleanup drops free locks, so no mapping means nobody holds the object.
		if (null == lock) {
			throw new ReleaseLockException(object, false, owner, type);
		}
		ReentrantLock<O>.Lock l = write ? lock.writeLock() : lock.readLock();
		try {
			l.unlock(owner);
		}
		catch (IllegalMonitorStateException imse) {
			String holder = l.currentLockingObject();
			// A null holder means this part is free, so the message says "not locked".
			ReleaseLockException rle = null == holder ? new ReleaseLockException(object, false, owner, type)
					: new ReleaseLockException(object, holder, owner, type);
			rle.initCause(imse);
			throw rle;
		}
	}

	@Override
	public boolean hasLock(boolean write, O owner, K object) {
		ReentrantLock<O> lock = locks.get(object);
		// No mapped lock means no holder.
		return null != lock && (write ? lock.writeLock() : lock.readLock()).hasLock(owner);
	}
}
