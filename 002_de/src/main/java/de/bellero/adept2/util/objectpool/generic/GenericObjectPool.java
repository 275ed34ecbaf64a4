package de.bellero.adept2.util.objectpool.generic;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.objectpool.ObjectLifeCycle;
import de.bellero.adept2.util.objectpool.ObjectPool;
import de.bellero.adept2.util.objectpool.ObjectWrapperLifeCycle;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool of objects of type T whose life cycle may throw E. The number of checked-out objects is
 * capped by a fair semaphore sized to the configured maximum object count; a permit is held for as
 * long as an object is checked out.
 */
public class GenericObjectPool<T, E extends Exception> implements ObjectPool<T, E> {

	protected final Logger								logger;

	private State										state;

	/**
	 * Every object the pool manages, checked out or available, keyed by the raw object (never the
	 * wrapper). An entry counts as live only while its object is a key here; removal from this map
	 * is what marks an entry destroyed.
	 */
	private final Map<T, Entry<T>>						pooledObjects;

	/**
	 * Idle objects in check-in order, so the oldest available object sits at the head; the
	 * expiration task relies on this order to stop at the first non-expired one.
	 */
	private final Queue<T>								availableObjects;

	private Semaphore									availableSlots;

	private ObjectLifeCycle<T, E>						objectLifeCycle;

	private ObjectWrapperLifeCycle<T, E>				objectWrapperLifeCycle;

	private PoolConfiguration							configuration;

	/**
	 * Read once at construction, so later changes to the configuration do not alter the validation
	 * interval.
	 */
	protected final long								VALIDATION_INTERVAL;

	private ObjectPoolListener<T>						objectPoolListener;

	private final RepeatableTaskExecutor				taskExecutor;

	private final CountDownLatch						terminationLock;

	/**
	 * Constructs a new object pool.
	 * 
	 * @param objectLifeCycle
	 *            the object life cycle.
	 * @param objectWrapperLifeCycle
	 *            the object wrapper life cycle. Can be {@code null}.
	 * @param configuration
	 *            the pool configuration; a copy of it is used.
	 * @param logger
	 *            the logger.
	 */
	public GenericObjectPool(ObjectLifeCycle<T, E> objectLifeCycle, ObjectWrapperLifeCycle<T, E> objectWrapperLifeCycle, PoolConfiguration configuration,
			Logger logger) {

		ArgChecks.notNull(objectLifeCycle, "objectLifeCycle");
		ArgChecks.notNull(configuration, "configuration");

		this.logger = logger;

		state = State.RUNNING;

		this.objectLifeCycle = objectLifeCycle;
		this.objectWrapperLifeCycle = objectWrapperLifeCycle;

		this.configuration = configuration.clone();
		// Read from the argument, not the clone; both hold the same value at this point.
		this.VALIDATION_INTERVAL = configuration.getValidationInterval();

		pooledObjects = new ConcurrentHashMap<T, Entry<T>>();
		availableObjects = new ConcurrentLinkedQueue<T>();
		availableSlots = new Semaphore(getConfiguration().getMaxObjectCount(), true);

		taskExecutor = new RepeatableTaskExecutor();
		terminationLock = new CountDownLatch(1);

		taskExecutor.registerTask(AvailableObjectExpirationCheckTask.class, new AvailableObjectExpirationCheckTask());
		taskExecutor.registerTask(LeaseExpirationCheckTask.class, new LeaseExpirationCheckTask());
		taskExecutor.registerTask(ShutDownTask.class, new ShutDownTask());
		taskExecutor.registerTask(ForceShutDownTask.class, new ForceShutDownTask());
		taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).start();
		taskExecutor.getTask(LeaseExpirationCheckTask.class).start();
	}

	PoolConfiguration getConfiguration() {
		return configuration;
	}

	public ObjectPoolListener<T> getObjectPoolListener() {
		return objectPoolListener;
	}

	public void setObjectPoolListener(ObjectPoolListener<T> objectPoolListener) {
		this.objectPoolListener = objectPoolListener;
	}

	boolean isWrappingEnabled() {
		return objectWrapperLifeCycle != null;
	}

	public int getObjectCount() {
		return pooledObjects.size();
	}

	public int getAvailableObjectCount() {
		return availableObjects.size();
	}

	public int getCheckedOutObjectCount() {
		// Computed from two separate concurrent reads, so it can be briefly off while objects move
		// between the map and the queue.
		return getObjectCount() - getAvailableObjectCount();
	}

	private PoolStats getPoolStats() {
		return new PoolStats(availableSlots.availablePermits(), getConfiguration().getMaxObjectCount(), availableObjects.size(), pooledObjects.size());
	}

	public T checkOut() throws E {

		ensureNotShutDown();

		// Blocks without limit until a permit is free; the state is checked again afterwards
		// because shutdown may have started while waiting.
		availableSlots.acquireUninterruptibly();

		ensureNotShutDown();

		return _checkOut();
	}

	public T checkOutInterruptibly() throws E, InterruptedException {

		ensureNotShutDown();

		availableSlots.acquire();

		ensureNotShutDown();

		return _checkOut();
	}

	public T checkOutInterruptibly(long timeout) throws E, InterruptedException {

		ensureNotShutDown();

		// Returns null rather than throwing when no slot frees within the timeout, given in
		// milliseconds.
		boolean slotAcquired = availableSlots.tryAcquire(timeout, TimeUnit.MILLISECONDS);

		if (!slotAcquired)
			return null;

		ensureNotShutDown();

		return _checkOut();
	}

	/**
	 * Must be entered holding a permit. On every path that does not return an object the finally
	 * block releases it, including exceptions from create or from the shutdown check.
	 */
	private T _checkOut() throws E {

		boolean success = false;
		Entry<T> entry = null;

		try {

			ensureNotShutDown();

			T object;

			/**
			 * Takes an available object if there is one, otherwise a new object is created. Objects that were destroyed in between or that turn out to be
			 * invalid are skipped and the next one is tried.
			 */

			do {

				object = availableObjects.poll();

				// Stops the expiration task as soon as the queue runs dry; the next check-in
				// restarts it.
				if (getAvailableObjectCount() == 0) {
					taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).stop();
				}

				if (object == null) {

					// if nothing was available we should create a fresh object
					entry = createObject();

					// but we should lock on this entry
					synchronized (entry) {

						object = entry.getObject();

						// check if entry is valid (might have been destroyed by now)
						if (!isValidEntry(entry))
							continue;

						// mark the object as checked out
						entry.setAvailable(false);

						if (getConfiguration().getKeepCallerTrace())
							entry.setCallerTrace(new CallerTrace(2));

						if (isWrappingEnabled())
							object = wrapObject(object, entry);

						success = true;
						taskExecutor.getTask(LeaseExpirationCheckTask.class).start();
						return object;
					}

				} else {

					entry = getEntryFor(object);

					// null is returned if object was destroyed in between
					if (entry == null)
						continue;

					synchronized (entry) {

						// if entry was destroyed in between, try again
						if (!isValidEntry(entry))
							continue;

						try {

							objectLifeCycle.activate(object);

							// TODO could be improved if the isValid method was called by the object itself, as it can realize directly
							// that it is invalid when it is "zombified" (when sockets get invalidated etc.). Subclasses of the object
							// that want to trigger a more thorough validity check, could then tell the "master class" that it is time
							// for the real validation thing.
							if (!isValid(getConfiguration().getValidateOnCheckOut(), false, object, entry)) {
								destroyObject(object);
								continue;
							}

							if (getConfiguration().getKeepCallerTrace())
								entry.setCallerTrace(new CallerTrace(2));

							// wrap the object if wrapping is enabled
							if (isWrappingEnabled())
								object = wrapObject(object, entry);

							// Marked checked out only after wrapping succeeds, so a failed wrap
							// leaves the entry available.
							entry.setAvailable(false);

							success = true;
							taskExecutor.getTask(LeaseExpirationCheckTask.class).start();
							return object;

						} catch (RuntimeException ex) {
							destroyObject(object);
							throw ex;
						} catch (Exception ex) {
							String msg = "Exception encountered while checking out an object. Object will be destroyed.";
							logger.log(Level.FINE, msg, ex);
							destroyObject(object);
						}
					}
				}

			} while (true);

		} finally {

			if (success) {

				if (objectPoolListener != null)
					objectPoolListener.objectCheckedOut(entry.getObject(), entry.getCallerTrace(), getPoolStats());

			} else {
				availableSlots.release();
			}
		}
	}

	private T wrapObject(T object, Entry<T> entry) {

		// Wrap the object and remember the wrapper
		assert entry.getObject() == object;
		T wrapper = objectWrapperLifeCycle.wrap(this, object);
		entry.setWrapper(wrapper);

		return wrapper;
	}

	public void checkIn(T object) throws E {
		checkIn(object, false);
	}

	/**
	 * Checks in an object, or its wrapper when wrapping is enabled. Passing indicateError forces
	 * validation regardless of configuration and interval. After termination the call silently
	 * does nothing.
	 */
	public void checkIn(T origObject, boolean indicateError) throws E {

		T object = origObject;

		// object pool can no longer accept any objects
		if (isTerminated())
			return;

		ArgChecks.notNull(object, "object");

		// synchronize on entry because the user may attempt to check this
		// object in twice (and we are safe against these attempts, due to this
		// selfmade synchronizing mechanism...Removing from available objects and
		// adding it to the pooled objects work already thread safe with concurrent stuff)

		Entry<T> entry;

		if (isWrappingEnabled()) {

			if (!objectWrapperLifeCycle.isWrapper(object)) {
				throw new IllegalArgumentException("The given object is not a wrapper, as it was expected!");
			}

			// get real object for this wrapper
			T wrappedObject = objectWrapperLifeCycle.unwrap(object);
			entry = getEntryFor(wrappedObject);
		} else {
			entry = getEntryFor(object);
		}

		if (entry == null) {
			throw new IllegalArgumentException("The given object is not or no longer managed by this pool!");
		}

		// Locking the entry makes a second check-in of the same object fail on the isAvailable
		// test instead of releasing the permit twice.
		synchronized (entry) {

			if (!isValidEntry(entry)) {
				throw new IllegalArgumentException("The given object is not or no longer managed by this pool!");
			}

			if (entry.isAvailable()) {
				throw new IllegalArgumentException("The given object is already checked in and available!");
			}

			if (isWrappingEnabled()) {
				T wrapper = object;

				// now really unwrap
				object = unwrapObject(wrapper, entry);
			}

			boolean successfullyPassivated = false;

			try {

				objectLifeCycle.passivate(object);
				successfullyPassivated = true;

				// Set before the destroy-or-queue decision, so a destroyed entry is also flagged
				// available; removeObject then also removes it from the queue.
				entry.setAvailable(true);

			} finally {

				// Order matters: shutdown first, then a failed passivation, then queue capacity,
				// then validation; only the last branch keeps the object.
				if (isShutdown()) {

					// just destroy
					destroyObject(object);

					tryToTerminate();

				} else if (!successfullyPassivated) {

					// just destroy
					destroyObject(object);

				} else if (getAvailableObjectCount() >= getConfiguration().getMaxAvailableObjectCount()) {

					// just destroy
					destroyObject(object);

				} else if (!isValid(getConfiguration().getValidateOnCheckIn(), indicateError, object, entry)) {

					// just destroy
					destroyObject(object);

				} else {

					boolean offered = availableObjects.offer(object);

					if (!offered) {
						String msg = "The object %s could not be added to the available objects queue!";
						logger.severe(String.format(msg, object.getClass()));
					}

					taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).start();
				}

				// Released on every check-in path that gets past the checks above, whether the
				// object is kept or destroyed.
				availableSlots.release();

				if (objectPoolListener != null)
					objectPoolListener.objectCheckedIn(entry.getObject(), entry.getCallerTrace(), new CallerTrace(1), getPoolStats());

				if (getCheckedOutObjectCount() == 0)
					taskExecutor.getTask(LeaseExpirationCheckTask.class).stop();
			}
		}
	}

	private T unwrapObject(T wrapper, Entry<T> entry) {

		T object = objectWrapperLifeCycle.unwrap(wrapper);
		assert entry.getObject() == object;

		// invalidate the wrapper
		objectWrapperLifeCycle.invalidate(wrapper);

		// The wrapper is already invalidated before this check, so a mismatching wrapper becomes
		// unusable even though the check-in then fails.
		if (wrapper != entry.getWrapper()) {
			throw new IllegalStateException("The object was checked in with a different wrapper than in it was checked out with!");
		}

		entry.setWrapper(null);

		return object;
	}

	/**
	 * Validation runs if forced, or if requested and more than VALIDATION_INTERVAL ms have passed
	 * since the last one. With lastValidated at -1 and interval 0, the first requested check
	 * always runs. Example: interval 5000, last at 10000, now 14000 skips validation; now 15001
	 * runs it.
	 */
	private boolean isValid(boolean shouldValidate, boolean forceValidate, T object, Entry<T> entry) {

		boolean ret = true;

		long now = System.currentTimeMillis();

		// Usually, the object will only be validated when no errors were thrown
		// during the life of the checked out object. Both are indicated with
		// the boolean flags.
		//
		// BUT: Validation will only be performed when the configuration indicates
		// to check the object upon checkin and the validation interval has passed,
		// since the object was last validated.
		shouldValidate = shouldValidate && ((now - entry.getLastValidated()) > VALIDATION_INTERVAL);

		if (shouldValidate || forceValidate) {

			ret = objectLifeCycle.isValid(object);
			entry.setLastValidated(now);
		}

		return ret;
	}

	private Entry<T> createObject() throws E {

		T object = objectLifeCycle.create();
		Entry<T> entry = new Entry<T>(object);
		// The object becomes live here, before it is marked checked out; the new entry starts out
		// available but is not in the queue.
		pooledObjects.put(object, entry);

		if (objectPoolListener != null)
			objectPoolListener.objectCreated(object, getObjectCount());

		return entry;
	}

	/**
	 * Removal from the map comes first, so concurrent holders of the entry see it as invalid. A
	 * second call for the same object returns early, making destruction idempotent. Destroy
	 * failures are passed to the listener, not thrown.
	 */
	void destroyObject(T object) {

		Entry<T> entry = removeObject(object);

		if (entry == null)
			return;

		synchronized (entry) {

			try {

				objectLifeCycle.destroy(object);

				if (objectPoolListener != null)
					objectPoolListener.objectDestroyed(object, getObjectCount(), null);

			} catch (Exception ex) {
				if (objectPoolListener != null)
					objectPoolListener.objectDestroyed(object, getObjectCount(), ex);
			}
		}
	}

	Entry<T> removeObject(T object) {

		Entry<T> entry = pooledObjects.remove(object);

		if (entry == null)
			return null;

		synchronized (entry) {

			if (entry.isAvailable()) {

				availableObjects.remove(object);
				// Just to be sure: If no objects are available anymore, we can stop the task
				// for checking available object expiration. It is restarted
				// when an object is checked in again.
				if (getAvailableObjectCount() == 0) {
					taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).stop();
				}
			}
		}

		return entry;
	}

	Entry<T> getEntryFor(T object) {
		return pooledObjects.get(object);
	}

	Collection<Entry<T>> getAllEntries() {
		return pooledObjects.values();
	}

	/**
	 * checks if the given entry is still managed by the object pool.
	 * 
	 * @param entry
	 *            the entry to check.
	 * 
	 * @return {@code true} if this entry is valid, {@code false} else.
	 */
	boolean isValidEntry(Entry<T> entry) {
		return pooledObjects.containsKey(entry.getObject());
	}

	/**
	 * Blocks the currently active thread until termination starts and ends. If this pool is already terminated, it won't block and immediately returns control to
	 * the caller.
	 */
	public void awaitTermination() throws InterruptedException {
		terminationLock.await();
	}

	/**
	 * Blocks the currently active thread until termination starts and ends, but just for the given timeout period.
	 * 
	 * @param timeout
	 *            the maximum time to wait.
	 * @return {@code true}, if this pool terminated while blocking, {@code false} if the timeout elapsed.
	 */
	public boolean awaitTermination(long timeout) throws InterruptedException {

		// The latch result is ignored; the state decides the return value.
		boolean await = terminationLock.await(timeout, TimeUnit.MILLISECONDS);

		if (logger.isLoggable(Level.FINEST)) {
			String msg = "The return value '%s' from the count down latch is not relevant here.";
			logger.finest(String.format(msg, await));
		}

		return isTerminated();
	}

	public boolean isShutdown() {
		return state == State.SHUTDOWN || state == State.FORCED_SHUTDOWN || state == State.TERMINATED;
	}

	public boolean isTerminated() {
		return state == State.TERMINATED;
	}

	/**
	 * Only the first call switches state; later calls return at once. New check-outs fail from now
	 * on, and checked-out objects are destroyed when checked in.
	 */
	public void shutdown() {

		// Only one shutdown call is necessary. All further calls will do nothing.
		synchronized (this) {

			if (isShutdown()) {
				return;
			}

			state = State.SHUTDOWN;
		}

		// Just to not waste some resources that are performed at any time
		// when objects are checked out, stop this little task.
		taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).stop();

		taskExecutor.getTask(ShutDownTask.class).start();
	}

	public void forceShutdown() {
		forceShutdown(0);
	}

	public void forceShutdown(long delay) {

		if (delay < 0) {
			throw new IllegalArgumentException("The parameter 'delay' must not be negative!");
		}

		shutdown();

		// Only one shutdown call is necessary. All further calls will do nothing.
		// Well, actually they can do something because the next run of the task
		// can be postponed (which makes no difference in this cool implementation).
		synchronized (this) {

			if (isTerminated()) {
				return;
			}

			// Reached only after shutdown() has set SHUTDOWN, so this only upgrades a pending
			// shutdown.
			state = State.FORCED_SHUTDOWN;
		}

		// Plus one, as +0 could interfere with termination by a simple shutdown.
		// Indeed, this makes no difference for this implementation, as additional
		// shutdown requests have no impact on the termination process.
		taskExecutor.getTask(ForceShutDownTask.class).setNextRun(delay + 1);
	}

	void destroyAvailableObjects() {
		for (T object : availableObjects) {
			destroyObject(object);
		}
	}

	void destroyCheckedOutObjects() {
		for (T object : pooledObjects.keySet()) {
			destroyObject(object);
		}
	}

	/**
	 * Terminates only when no object is left. It may be called several times; each call with an
	 * empty map shuts the executor down and counts down the latch again.
	 */
	void tryToTerminate() {

		if (getObjectCount() == 0) {
			state = State.TERMINATED;
			taskExecutor.shutdown();
			terminationLock.countDown();
		}
	}

	private void ensureNotShutDown() {
		if (isShutdown()) {
			throw new IllegalStateException("This object pool is already shut(ting) down!");
		}
	}

	private void ensureNotTerminated() {
		if (isTerminated()) {
			throw new IllegalStateException("This object pool is already terminated!");
		}
	}

	private enum State {

		RUNNING,

		SHUTDOWN,

		FORCED_SHUTDOWN,

		TERMINATED
	}

	static class Entry<T> {

		private T		object;
		private T		wrapper;
		private boolean	isAvailable		= true;

		private long	availableSince	= -1;
		private long	checkedOutSince	= -1;

		private long	lastValidated	= -1;

		private CallerTrace callerTrace;

		protected Entry(T object) {

			ArgChecks.notNull(object, "object");
			this.object = object;
		}

		public T getObject() {
			return object;
		}

		void setWrapper(T wrapper) {
			this.wrapper = wrapper;
		}

		public T getWrapper() {
			return wrapper;
		}

		public boolean isAvailable() {
			return isAvailable;
		}

		void setAvailable(boolean available) {

			isAvailable = available;

			if (!available) {
				setAvailableSince(-1);
				setCheckedOutSince(System.currentTimeMillis());

			} else {
				setAvailableSince(System.currentTimeMillis());
				setCheckedOutSince(-1);
			}
		}

		public boolean isCheckedOut() {
			return !isAvailable;
		}

		public long getAvailableSince() {
			return availableSince;
		}

		void setAvailableSince(long availableSince) {
			this.availableSince = availableSince;
		}

		public long getCheckedOutSince() {
			return checkedOutSince;
		}

		void setCheckedOutSince(long checkedOutSince) {
			this.checkedOutSince = checkedOutSince;
		}

		public long getLastValidated() {
			return lastValidated;
		}

		void setLastValidated(long lastValidated) {
			this.lastValidated = lastValidated;
		}

		public CallerTrace getCallerTrace() {
			return callerTrace;
		}

		public void setCallerTrace(CallerTrace callerTrace) {
			this.callerTrace = callerTrace;
		}
	}

	private class AvailableObjectExpirationCheckTask extends RepeatableTask {

		public AvailableObjectExpirationCheckTask() {
			super(taskExecutor);
		}

		@Override
		protected void run() {

			if (getConfiguration().getAvailableObjectExpirationPeriod() > -1) {

				for (T object : availableObjects) {

					Entry<T> entry = getEntryFor(object);

					// null is returned if object was destroyed in between
					if (entry == null)
						continue;

					synchronized (entry) {

						// check again if this object is still available (or
						// if it was still added), or if the entry was no
						// longer valid, because we might have concurrently
						// destroyed it when shutting down or because of memory pressure
						if (!isValidEntry(entry) || !entry.isAvailable())
							continue;

						long now = System.currentTimeMillis();

						// Expired when it has been idle for at least the expiration period.
						// Example: available since 1000, period 500, expired from now = 1500.
						if (entry.getAvailableSince() + getConfiguration().getAvailableObjectExpirationPeriod() <= now) {

							// The queue removal decides ownership: if a concurrent check-out
							// already polled the object, it is not destroyed here.
							boolean stillAvailable = availableObjects.remove(object);
							// Just to be sure: If no objects are available anymore, we can stop the task
							// for checking available object expiration. It is restarted
							// when an object is checked in again.
							if (getAvailableObjectCount() == 0) {
								taskExecutor.getTask(AvailableObjectExpirationCheckTask.class).stop();
							}

							if (stillAvailable) {
								destroyObject(object);
							}

						} else {

							// Unclear whether it pays off here to find all expired
							// objects with another data structure in order to save
							// time.
							break;
						}
					}
				}
			}
		}

		@Override
		protected long getRepeatingRunDelay() {

			if (getConfiguration().getAvailableObjectExpirationPeriod() > -1) {
				return getConfiguration().getAvailableObjectExpirationCheckPeriod();
			}

			return -1;
		}
	}

	private class LeaseExpirationCheckTask extends RepeatableTask {

		public LeaseExpirationCheckTask() {
			super(taskExecutor);
		}

		@Override
		protected void run() {

			for (Entry<T> entry : getAllEntries()) {

				synchronized (entry) {

					// it's possible this entry is no longer in the map
					// because the object was destroyed in the meantime
					if (!isValidEntry(entry) || !entry.isCheckedOut())
						continue;

					boolean isAbandoned = false, isLeaseExpired = false;

					if (getConfiguration().getAbandonedObjectTimeout() > -1) {

						long lastActiveTime;

						if (isWrappingEnabled()) {
							lastActiveTime = objectWrapperLifeCycle.getLastActiveTime(entry.getWrapper());
						} else {
							lastActiveTime = objectLifeCycle.getLastActiveTime(entry.getObject());
						}

						// A last active time of -1 means unknown, so the object is never
						// considered abandoned.
						if (lastActiveTime > -1) {
							isAbandoned = (lastActiveTime + getConfiguration().getAbandonedObjectTimeout()) < System.currentTimeMillis();
						}
					}

					if (getConfiguration().getMaxLeasePeriod() > -1) {

						long leaseExpirationTime = entry.getCheckedOutSince() + getConfiguration().getMaxLeasePeriod();
						isLeaseExpired = leaseExpirationTime <= System.currentTimeMillis();
					}

					boolean reclaim;

					if (getConfiguration().getOnlyReclaimWhenAbandonedAndExpired()) {

						// A criterion that is switched off (-1) counts as met, so with only one
						// criterion enabled that one alone decides.
						reclaim = (isAbandoned || getConfiguration().getAbandonedObjectTimeout() <= -1)
								&& (isLeaseExpired || getConfiguration().getMaxLeasePeriod() <= -1);

					} else {

						reclaim = isAbandoned || isLeaseExpired;
					}

					if (reclaim) {

						ReclaimAction reclaimAction = getConfiguration().getReclaimAction();

						if (reclaimAction == ReclaimAction.RECLAIM_OR_DESTROY_OBJECT) {
							if (isWrappingEnabled())
								reclaimAction = ReclaimAction.RECLAIM_OBJECT;
							else
								reclaimAction = ReclaimAction.DESTROY_OBJECT;
						}

						switch (reclaimAction) {

						case RECLAIM_OBJECT:
							try {
								if (isWrappingEnabled())
									checkIn(entry.getWrapper());
								else
									checkIn(entry.getObject());

							} catch (Exception ex) {
								// ignored
							}
							// The permit is released here only if checkIn threw before reaching
							// its own release, leaving the entry live and checked out.
							if (isValidEntry(entry) && entry.isCheckedOut())
								availableSlots.release();
							break;

						case RELEASE_OBJECT:
							removeObject(entry.getObject());
							if (isShutdown())
								tryToTerminate();
							availableSlots.release();
							break;

						case DESTROY_OBJECT:
							if (isWrappingEnabled())
								objectWrapperLifeCycle.invalidate(entry.getWrapper());

							destroyObject(entry.getObject());

							if (isShutdown())
								tryToTerminate();
							availableSlots.release();
							break;

						case NO_ACTION:
							break;

						default:
							throw new AssertionError(reclaimAction + " not yet implemented!");
						}

						// Reported even for NO_ACTION, and with the action resolved from
						// RECLAIM_OR_DESTROY_OBJECT.
						if (objectPoolListener != null)
							objectPoolListener.objectReclaimed(entry.getObject(), reclaimAction, entry.getCallerTrace());
					}
				}
			}
		}

		@Override
		protected long getRepeatingRunDelay() {
			return getConfiguration().getLeaseCheckPeriod();
		}
	}

	private class ShutDownTask extends RepeatableTask {

		public ShutDownTask() {
			super(taskExecutor);
		}

		@Override
		protected void run() {
			destroyAvailableObjects();
			tryToTerminate();
		}

		@Override
		protected long getInitialRunDelay() {
			return 0;
		}

		@Override
		protected long getRepeatingRunDelay() {
			return -1;
		}
	}

	private class ForceShutDownTask extends RepeatableTask {

		public ForceShutDownTask() {
			super(taskExecutor);
		}

		@Override
		protected void run() {
			destroyCheckedOutObjects();
			tryToTerminate();
		}

		@Override
		protected long getRepeatingRunDelay() {
			return -1;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// A collected pool still starts a shutdown, which destroys its available objects.
		shutdown();
	}

	void printPooledObjects() {

		System.out.println("pooled objects:");

		for (T object : pooledObjects.keySet()) {
			System.out.println("  " + object);
		}
	}

	void printAvailableObjects() {

		System.out.println("available objects:");

		for (T object : availableObjects) {
			System.out.println("  " + object);
		}
	}
}
