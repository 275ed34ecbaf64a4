package de.bellero.adept2.util.threading;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.bellero.adept2.util.types.Pair;

/**
 * Runs a {@link ThrowableCreatingCallable} and throws the exception it creates in place of any
 * exception of the work; the original exception becomes the cause of the new one (if it has none
 * yet) and is logged at the level the callable chooses.
 *
 * @param <V> the type of the result
 * @param <E> the type of the thrown exceptions
 */
public class ExceptionConvertingCallable<V, E extends Exception> implements Callable<V> {

	private final ThrowableCreatingCallable<V, E> callable;
	private final Logger logger;

	/**
	 * @param callable the work
	 * @param logger the logger for the original exceptions
	 */
	public ExceptionConvertingCallable(ThrowableCreatingCallable<V, E> callable, Logger logger) {
		this.callable = callable;
		this.logger = logger;
	}

	@Override
	public V call() throws E {
		try {
			// Only Exceptions are converted; Errors pass through unchanged.
			return callable.call();
		}
		catch (Exception ex) {
			String msg = String.format("The call failed: %s", ex.getMessage());
			Pair<? extends E, Level> replacement = callable.replaceThrowable(msg, ex);
			Level level = replacement.getSecond();
			// A null level leaves the original exception unlogged.
			if (null != level && null != logger) {
				logger.log(level, msg, ex);
			}
			E ret = replacement.getFirst();
			// Skipped when the replacement is the original itself, which cannot be its own cause,
			// or when it already has a cause.
			if (ret != ex && null == ret.getCause()) {
				try {
					ret.initCause(ex);
				}
				catch (IllegalStateException ise) {
					// the cause was set to null explicitly: keep it
				}
			}
			throw ret;
		}
	}
}
