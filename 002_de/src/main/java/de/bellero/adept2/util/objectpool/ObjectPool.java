package de.bellero.adept2.util.objectpool;

/**
 * A pool of objects that are checked out for use and checked in afterwards.
 *
 * @param <T> the type of the pooled objects
 * @param <E> the exception the life cycle of the objects may throw
 */
public interface ObjectPool<T, E extends Exception> {

	/**
	 * Takes an available object or creates one, waiting for a free slot if the pool is exhausted.
	 *
	 * @return the object (its wrapper if the pool wraps its objects)
	 * @throws E if an object cannot be created
	 * @throws IllegalStateException if the pool is shut down
	 */
	T checkOut() throws E;

	/**
	 * As {@link #checkOut()}, but the wait for a free slot can be interrupted.
	 *
	 * @return the object
	 * @throws E if an object cannot be created
	 * @throws InterruptedException if interrupted while waiting
	 */
	T checkOutInterruptibly() throws E, InterruptedException;

	/**
	 * As {@link #checkOutInterruptibly()}, but waits for a free slot at most the given time.
	 *
	 * @param timeout the maximum time to wait in milliseconds
	 * @return the object or <code>null</code> if no slot became free in time
	 * @throws E if an object cannot be created
	 * @throws InterruptedException if interrupted while waiting
	 */
	T checkOutInterruptibly(long timeout) throws E, InterruptedException;

	/**
	 * Gives a checked out object back to the pool.
	 *
	 * @param object the object (its wrapper if the pool wraps its objects)
	 * @throws E if the object cannot be passivated
	 */
	void checkIn(T object) throws E;

	/**
	 * Gives a checked out object back to the pool.
	 *
	 * @param object the object (its wrapper if the pool wraps its objects)
	 * @param indicateError whether an error occurred while using the object, which forces its
	 *            validation
	 * @throws E if the object cannot be passivated
	 */
	void checkIn(T object, boolean indicateError) throws E;

	/**
	 * Stops the pool: no more objects can be checked out, available ones are destroyed, checked out
	 * ones when they are checked in.
	 */
	void shutdown();

	/**
	 * Shuts the pool down and destroys the checked out objects at once.
	 */
	void forceShutdown();

	/**
	 * Shuts the pool down and destroys the checked out objects after the given delay.
	 *
	 * @param delay the delay in milliseconds
	 */
	void forceShutdown(long delay);

	/**
	 * @return whether the pool is shut down (or shutting down)
	 */
	boolean isShutdown();

	/**
	 * @return whether the pool has destroyed all of its objects after a shutdown
	 */
	boolean isTerminated();

	/**
	 * Waits until the pool is terminated.
	 *
	 * @throws InterruptedException if interrupted while waiting
	 */
	void awaitTermination() throws InterruptedException;

	/**
	 * Waits until the pool is terminated, at most the given time.
	 *
	 * @param timeout the maximum time to wait in milliseconds
	 * @return whether the pool is terminated
	 * @throws InterruptedException if interrupted while waiting
	 */
	boolean awaitTermination(long timeout) throws InterruptedException;
}
