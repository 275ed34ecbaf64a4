package de.bellero.adept2.util.objectpool;

/**
 * The life cycle of pooled objects: how they are created, prepared for and cleaned after use,
 * validated and destroyed.
 *
 * @param <T> the type of the pooled objects
 * @param <E> the exception the life cycle may throw
 */
public interface ObjectLifeCycle<T, E extends Exception> {

	/**
	 * @return a new object
	 * @throws E if the object cannot be created
	 */
	T create() throws E;

	/**
	 * Prepares an available object for use before it is checked out.
	 *
	 * @param object the object
	 * @throws E if the object cannot be activated; it is destroyed then
	 */
	void activate(T object) throws E;

	/**
	 * Cleans an object up after use when it is checked in.
	 *
	 * @param object the object
	 * @throws E if the object cannot be passivated; it is destroyed then
	 */
	void passivate(T object) throws E;

	/**
	 * @param object the object
	 * @return whether the object can still be used
	 */
	boolean isValid(T object);

	/**
	 * Releases the resources of an object that leaves the pool.
	 *
	 * @param object the object
	 * @throws E if the object cannot be destroyed cleanly
	 */
	void destroy(T object) throws E;

	/**
	 * @param object a checked out object
	 * @return the time of its last activity in milliseconds since the epoch, -1 if unknown
	 */
	long getLastActiveTime(T object);
}
