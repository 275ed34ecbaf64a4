package de.bellero.adept2.util.threading;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs work and then a cleanup, which runs also if the work fails. A failure of the work is logged
 * and thrown on after the cleanup.
 */
public class CleanupRunnable implements Runnable {

	private final Runnable work;
	private final Runnable cleanup;
	private final Logger logger;

	/**
	 * @param work the work
	 * @param cleanup the cleanup
	 * @param logger the logger
	 */
	public CleanupRunnable(Runnable work, Runnable cleanup, Logger logger) {
		this.work = work;
		this.cleanup = cleanup;
		this.logger = logger;
	}

	@Override
	public void run() {
		try {
			work.run();
		}
		catch (RuntimeException | Error t) {
			if (null != logger) {
				logger.log(Level.SEVERE, String.format("The work '%s' failed; running the cleanup.", work), t);
			}
			// Rethrown unwrapped; only unchecked failures can arise, as Runnable.run declares
			// none.
			throw t;
		}
		finally {
			// Runs after the logging, on success and on failure alike.
			cleanup.run();
		}
	}
}
