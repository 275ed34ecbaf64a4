package de.bellero.adept2.util.objectpool;

/**
 * Wraps pooled objects while they are checked out, so that a user cannot keep using an object after
 * checking it in: the wrapper is invalidated then.
 *
 * @param <T> the type of the pooled objects (and of their wrappers)
 * @param <E> the exception the life cycle of the objects may throw
 */
public interface ObjectWrapperLifeCycle<T, E extends Exception> {

	/**
	 * @param pool the pool the object belongs to
	 * @param object the object to wrap
	 * @return the wrapper handed out instead of the object
	 */
	T wrap(ObjectPool<T, E> pool, T object);

	/**
	 * @param wrapper a wrapper
	 * @return the wrapped object
	 */
	T unwrap(T wrapper);

	/**
	 * Makes the wrapper unusable.
	 *
	 * @param wrapper the wrapper
	 */
	void invalidate(T wrapper);

	/**
	 * @param object an object
	 * @return whether the object is a wrapper of this life cycle
	 */
	boolean isWrapper(T object);

	/**
	 * @param wrapper a wrapper
	 * @return the time of the last activity through the wrapper in milliseconds since the epoch, -1
	 *         if unknown
	 */
	long getLastActiveTime(T wrapper);
}
