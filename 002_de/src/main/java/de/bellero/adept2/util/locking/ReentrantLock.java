package de.bellero.adept2.util.locking;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A reentrant read-write lock whose holds belong to owner objects instead of threads (e.g. to
 * sessions, which may move between threads). Many owners can hold the read lock, one owner the write
 * lock; a {@link LockCount} decides which owners share a hold, so they can enter it again (each entry
 * counted) and release it. The write lock can be entered by readers whose holds all count for the
 * requesting owner. New readers give way to waiting writers unless they share a hold already.
 * Once {@link #invalidate() invalidated}, the lock cannot be locked any more.
 *
 * @param <O> the type of the owners
 */
public class ReentrantLock<O> {

	/**
	 * The read or the write part of a {@link ReentrantLock}.
	 */
	public class Lock {

		private final boolean write;

		Lock(boolean write) {
			this.write = write;
		}

		/**
		 * Locks for the owner, waiting as long as necessary.
		 *
		 * @param owner the owner
		 * @throws InterruptedException if interrupted while waiting
		 */
		public void lock(O owner) throws InterruptedException {
			acquire(write, owner, -1);
		}

		/**
		 * Locks for the owner, waiting at most the given time.
		 *
		 * @param owner the owner
		 * @param timeout the maximum time to wait in milliseconds
		 * @throws InterruptedException if interrupted while waiting
		 * @throws TimeoutException if the lock could not be got in time
		 */
		public void lock(O owner, long timeout) throws InterruptedException, TimeoutException {
			// A negative timeout becomes 0, which means a single check without waiting. The
			// message still shows the timeout the caller gave.
			if (!acquire(write, owner, Math.max(0, timeout))) {
				String msg = "Timeout after %d ms while waiting for the %s lock of '%s' for '%s'.";
				throw new TimeoutException(String.format(msg, timeout, write ? "write" : "read", ReentrantLock.this, owner));
			}
		}

		/**
		 * Releases one hold of the owner.
		 *
		 * @param owner the owner
		 * @throws IllegalMonitorStateException if the owner does not hold the lock
		 */
		public void unlock(O owner) {
			release(write, owner);
		}

		/**
		 * @param owner the owner
		 * @return whether the owner holds this lock (also by a shared hold)
		 */
		public boolean hasLock(O owner) {
			// Synchronizes on the outer lock, so the answer is consistent with acquire and
			// release.
			synchronized (ReentrantLock.this) {
				return null != (write ? writeHolderFor(owner) : readHolderFor(owner));
			}
		}

		/**
		 * @return a description of the current holders of this lock, <code>null</code> if there are
		 *         none
		 */
		public String currentLockingObject() {
			synchronized (ReentrantLock.this) {
				String ret = null;
				if (write) {
					if (null != writeHolder) {
						ret = String.valueOf(writeHolder);
					}
				}
				else if (!readHolders.isEmpty()) {
					// Read holders in the order of their first hold.
					ret = readHolders.keySet().toString();
				}
				return ret;
			}
		}
	}

	/** decides which owners share holds */
	protected final LockCount<O> lockCount;

	/** is told about locking and unlocking, may be <code>null</code> */
	protected final LockNotification<O> notification;

	/** the logger */
	protected final Logger logger;

	private final Lock readLock = new Lock(false);
	private final Lock writeLock = new Lock(true);

	/** the owners holding the read lock and their numbers of holds */
	private final Map<O, Integer> readHolders = new LinkedHashMap<>();

	/** the owner holding the write lock */
	private O writeHolder;

	/** the number of holds of the write lock */
	private int writeCount;

	private int waitingReaders;
	private int waitingWriters;
	private boolean invalid;

	/**
	 * @param lockCount decides which owners share holds
	 * @param notification is told about locking and unlocking, may be <code>null</code>
	 * @param logger the logger
	 */
	public ReentrantLock(LockCount<O> lockCount, LockNotification<O> notification, Logger logger) {
		this.lockCount = lockCount;
		this.notification = notification;
		this.logger = logger;
	}

	/**
	 * @param lockCountClass the class of the lock count to use, instantiated by its no-argument
	 *            constructor
	 * @param notification is told about locking and unlocking, may be <code>null</code>
	 * @param logger the logger
	 * @throws ReflectiveOperationException if the lock count cannot be instantiated
	 */
	protected ReentrantLock(Class<? extends LockCount<O>> lockCountClass, LockNotification<O> notification, Logger logger)
			throws ReflectiveOperationException {
		// Needs an accessible no-argument constructor.
		this(lockCountClass.getDeclaredConstructor().newInstance(), notification, logger);
	}

	/**
	 * @return the read lock
	 */
	public Lock readLock() {
		return readLock;
	}

	/**
	 * @return the write lock
	 */
	public Lock writeLock() {
		return writeLock;
	}

	/**
	 * Makes the lock unusable: later and waiting attempts to lock fail with an
	 * {@link IllegalStateException}; current holders can still unlock.
	 */
	public synchronized void invalidate() {
		invalid = true;
		// Wakes every waiter so that it sees the flag and throws.
		notifyAll();
	}

	/**
	 * @return whether an owner holds the lock
	 */
	public synchronized boolean isLocked() {
		return null != writeHolder || !readHolders.isEmpty();
	}

	private O writeHolderFor(O owner) {
		O ret = null;
		// The write holder itself or an owner sharing its hold.
		if (null != writeHolder && (writeHolder.equals(owner) || lockCount.isSharedBy(writeHolder, owner))) {
			ret = writeHolder;
		}
		return ret;
	}

	private O readHolderFor(O owner) {
		// The owner's own hold comes first, then the first sharing holder in insertion order.
		if (readHolders.containsKey(owner)) {
			return owner;
		}
		for (O holder : readHolders.keySet()) {
			if (lockCount.isSharedBy(holder, owner)) {
				return holder;
			}
		}
		return null;
	}

	private boolean canAcquire(boolean write, O owner) {
		// Unlike writeHolderFor, equality is not checked here. Re-entry by the write holder itself
		// therefore needs isSharedBy to hold for an owner and itself.
		boolean ret = null == writeHolder || lockCount.isSharedBy(writeHolder, owner);
		if (write) {
			// A writer needs every read holder to share with it; with no readers this passes.
			for (Iterator<O> it = readHolders.keySet().iterator(); ret && it.hasNext();) {
				ret = lockCount.isSharedBy(it.next(), owner);
			}
		}
		else if (ret && null == writeHolder && waitingWriters > 0) {
			// readers without a hold give way to waiting writers
			ret = null != sharedReadHolder(owner);
		}
		return ret;
	}

	/**
	 * @return the read holder whose hold counts for the owner when it enters the lock again
	 */
	private O sharedReadHolder(O owner) {
		for (O holder : readHolders.keySet()) {
			if (lockCount.isSharedBy(holder, owner)) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * @param write whether the write lock is wanted
	 * @param owner the owner
	 * @param timeout the maximum time to wait in milliseconds, negative for no limit
	 * @return whether the lock was got
	 */
	private synchronized boolean acquire(boolean write, O owner, long timeout) throws InterruptedException {
		// A null owner is rejected because a null writeHolder means the write lock is free.
		if (null == owner) {
			throw new IllegalArgumentException("The owner of a lock must not be null.");
		}
		// The deadline is fixed, so wake-ups from notifyAll do not extend it.
		long end = timeout >= 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		if (write) {
			// The owner counts as a waiter before the first check. Readers then give way to this
			// writer, and a release meanwhile reports waiters, so Cleanup keeps the lock.
			waitingWriters++;
		}
		else {
			waitingReaders++;
		}
		try {
			while (true) {
				if (invalid) {
					throw new IllegalStateException(String.format("The lock '%s' has been invalidated.", this));
				}
				if (canAcquire(write, owner)) {
					break;
				}
				long wait = end - System.currentTimeMillis();
				if (timeout >= 0 && wait <= 0) {
					return false;
				}
				// wait(0) waits without limit; with a timeout, wait is positive here.
				wait(timeout >= 0 ? wait : 0);
			}
		}
		finally {
			if (write) {
				waitingWriters--;
			}
			else {
				waitingReaders--;
			}
			// Runs on success, timeout, interrupt and invalidation alike. Readers held back by a
			// waiting writer are woken once waitingWriters drops.
			notifyAll();
		}
		int count;
		if (write) {
			// On re-entry, or entry by a sharing owner, the first holder stays and only the count
			// grows.
			if (null == writeHolder) {
				writeHolder = owner;
			}
			count = ++writeCount;
		}
		else {
			// A sharing owner's hold counts under the existing holder. If A holds 1 and B shares
			// with A, A's count becomes 2.
			O holder = sharedReadHolder(owner);
			if (null == holder) {
				holder = owner;
			}
			count = readHolders.merge(holder, 1, Integer::sum);
		}
		if (null != logger && logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("%s lock of '%s' locked by '%s' (%d).", write ? "Write" : "Read", this, owner, count));
		}
		if (null != notification) {
			// Called while this lock's monitor is held.
			notification.locked(this, write, owner, count);
		}
		return true;
	}

	private synchronized void release(boolean write, O owner) {
		int count;
		if (write) {
			// Any owner sharing the write hold may release it.
			if (null == writeHolderFor(owner)) {
				String msg = "'%s' cannot unlock the write lock of '%s', which is held by '%s'.";
				throw new IllegalMonitorStateException(String.format(msg, owner, this, writeHolder));
			}
			count = --writeCount;
			if (0 == count) {
				writeHolder = null;
			}
		}
		else {
			O holder = readHolderFor(owner);
			if (null == holder) {
				String msg = "'%s' cannot unlock the read lock of '%s', which is held by '%s'.";
				throw new IllegalMonitorStateException(String.format(msg, owner, this, readHolders.keySet()));
			}
			count = readHolders.get(holder) - 1;
			if (0 == count) {
				readHolders.remove(holder);
			}
			else {
				readHolders.put(holder, count);
			}
		}
		notifyAll();
		if (null != logger && logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("%s lock of '%s' unlocked by '%s' (%d).", write ? "Write" : "Read", this, owner, count));
		}
		if (null != notification) {
			// The free and waiter state as of this release; Cleanup drops the lock from its
			// manager only when both are false.
			notification.unlocked(this, write, isLocked(), waitingReaders + waitingWriters > 0, owner, count);
		}
	}
}
