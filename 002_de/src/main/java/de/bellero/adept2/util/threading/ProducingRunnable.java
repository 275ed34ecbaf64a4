package de.bellero.adept2.util.threading;

/**
 * Work that produces a result and may fail with a checked exception.
 *
 * @param <V> the type of the result
 * @param <E> the exception the work may throw
 */
@FunctionalInterface
public interface ProducingRunnable<V, E extends Exception> {

	/**
	 * @return the result
	 * @throws E if the work fails
	 */
	V call() throws E;
}
