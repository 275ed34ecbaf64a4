package de.bellero.adept2.util.threading;

/**
 * Receives the outcome of some work: its result or its failure.
 *
 * @param <V> the type of the result
 * @param <T> the type of the failure
 */
public interface ConsumingRunnable<V, T extends Throwable> {

	/**
	 * @param result the result of the work
	 */
	void consumeResult(V result);

	/**
	 * @param exception the failure of the work
	 */
	void consumeException(T exception);
}
