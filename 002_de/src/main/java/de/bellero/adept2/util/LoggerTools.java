package de.bellero.adept2.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for {@link java.util.logging} loggers.
 */
public final class LoggerTools {

	private LoggerTools() {
	}

	/**
	 * @param cls the class to log for
	 * @return the logger named after the class
	 */
	public static Logger getLogger(Class<?> cls) {
		return Logger.getLogger(cls.getName());
	}

	/**
	 * @param obj the object to log for
	 * @return the logger named after the class of the object
	 */
	public static Logger getLogger(Object obj) {
		// The object must not be null. The logger is named after its runtime class, so a subclass
		// instance logs under the subclass name.
		return getLogger(obj.getClass());
	}

	/**
	 * Reports a {@link VirtualMachineError} (e.g. an {@link OutOfMemoryError}) without letting the
	 * reporting itself fail: any throwable raised while reporting is swallowed, since the machine
	 * may be short of resources. The message goes to the standard error stream first, then to the
	 * logger of this class.
	 *
	 * @param vme the error
	 * @param message the text to report along with it
	 */
	public static void logVirtualMachineErrorSafely(VirtualMachineError vme, String message) {
		try {
			System.err.println(message);
			vme.printStackTrace();
		}
		catch (Throwable t) {
			// nothing left to report with
		}
		// This is a separate try, so a failure on the error stream still lets the logger try.
		try {
			getLogger(LoggerTools.class).log(Level.SEVERE, message, vme);
		}
		catch (Throwable t) {
			// nothing left to report with
		}
	}
}
