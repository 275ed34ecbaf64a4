package de.bellero.adept2.util.threading;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs work and hands its outcome to a cleanup: the result on success, the exception on failure.
 * The result is returned and the exception is thrown on, so the future of the callable reports it
 * as well.
 *
 * @param <V> the type of the result
 * @param <E> the exception the work may throw
 */
public class CleanupCallable<V, E extends Exception> implements Callable<V> {

	private final ProducingRunnable<? extends V, ? extends E> work;
	private final ConsumingRunnable<? super V, ? super Throwable> cleanup;
	private final Logger logger;

	/**
	 * @param work the work
	 * @param cleanup receives the outcome of the work
	 * @param logger the logger
	 */
	public CleanupCallable(ProducingRunnable<? extends V, ? extends E> work, ConsumingRunnable<? super V, ? super Throwable> cleanup,
			Logger logger) {
		this.work = work;
		this.cleanup = cleanup;
		this.logger = logger;
	}

	@Override
	public V call() throws E {
		V ret;
		try {
			ret = work.call();
		}
		catch (Exception | Error t) {
			if (null != logger && logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "The work failed; handing the failure to the cleanup.", t);
			}
			// The cleanup sees the failure before it is rethrown; Errors are handed over as well.
			cleanup.consumeException(t);
			// Precise rethrow: t can only be E or unchecked, so call() needs no wider throws
			// clause.
			throw t;
		}
		// Outside the try: an exception from consumeResult is not given to consumeException and
		// replaces the result.
		cleanup.consumeResult(ret);
		return ret;
	}
}
