package de.bellero.adept2.util.threading;

import java.util.logging.Level;

import de.bellero.adept2.util.types.Pair;

/**
 * Work that replaces any exception it throws by one of a given type; run it by an
 * {@link ExceptionConvertingCallable}.
 *
 * @param <V> the type of the result
 * @param <E> the type of the exceptions that are thrown in place of the original ones
 */
public interface ThrowableCreatingCallable<V, E extends Exception> {

	/**
	 * @return the result
	 * @throws E if the work fails
	 */
	V call() throws E;

	/**
	 * @param msg a message about the failure
	 * @param thrown the exception the work threw
	 * @return the exception to throw in its place and the level to log the original one at
	 *         (<code>null</code>: not logged)
	 */
	Pair<? extends E, Level> replaceThrowable(String msg, Throwable thrown);
}
