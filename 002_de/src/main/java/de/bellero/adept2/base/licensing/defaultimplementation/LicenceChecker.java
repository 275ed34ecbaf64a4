package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link DefaultLicenceManager}'s internal licence checker. This thread runs periodically and
 * checks and advances the state of the licence manager.
 * 
 */
public class LicenceChecker extends Thread {

	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in LicenceChecker-Thread.";

	protected final Logger				logger;
	protected final Duration			period;
	/**
	 * A null value ends the loop in run after the current pass.
	 */
	protected LocalDateTime				nextRun;
	private boolean						terminated;
	protected final DefaultLicenceManager	licenceMgr;

	/**
	 * Creates a new licence checker thread reporting to the given licence manager. The checks will run after
	 * the given period, starting from the time of the previous check.
	 * 
	 * @param licMgr the licence manager this licence checker is working for.
	 * @param previousCheck the time of the last check.
	 * @param period the period between two consecutive runs of the checker.
	 */
	protected LicenceChecker(DefaultLicenceManager licMgr, LocalDateTime previousCheck, Duration period) {

		super("[AF] LicenceChecker");

		ArgChecks.notNull(licMgr, "licMgr");

		logger = licMgr.getClassSpecificJulLogger(getClass());

		this.period = period;
		this.licenceMgr = licMgr;


		// Without a period, the checker runs once, at previousCheck.
		this.terminated = null == period;

		if (null == period) {
			this.nextRun = previousCheck;
		}
		else {
			// Only the whole-seconds part of the period is checked and used, so a period shorter
			// than one second is rejected.
			ArgChecks.positive(period.get(ChronoUnit.SECONDS), "period");

			nextRun = previousCheck.plus(period);

			LocalDateTime now = LocalDateTime.now();
			// Runs that were missed are not repeated. The next run keeps the original phase of the
			// schedule, then is cut down to the whole minute. Example: with a period of 3600 s,
			// nextRun at 10:00 and now at 12:30, 9000 % 3600 = 1800 s. That gives 12:30 + 1 h - 30
			// min = 13:00:00.
			if (now.isAfter(nextRun)) {
				// Don't execute all runs at once.
				TemporalAmount elapsedPeriod = Duration.ofSeconds(Duration.between(nextRun, now).getSeconds() % period.get(ChronoUnit.SECONDS));
				nextRun = now.plus(period).minus(elapsedPeriod).withSecond(0).withNano(0);
			}
		}
	}


	/**
	 * Creates a new licence checker thread reporting to the given licence manager. This constructor ease
	 * creation since this thread will not repeat the checks.
	 * 
	 * @param licenceMgr the licence manager this licence checker is working for.
	 * @param nextCheck the time the check should be run. Note that if this time is in the past, the check
	 *            will be run immediately.
	 */
	protected LicenceChecker(DefaultLicenceManager licenceMgr, LocalDateTime nextCheck) {
		this(licenceMgr, nextCheck, null);
	}


	@Override
	public void run() {

		try {
			do {
				try {
					// A time in the past or the present means the check runs immediately.
					Duration sleepTime = Duration.between(LocalDateTime.now(), nextRun);
					if (!(sleepTime.isNegative() || sleepTime.isZero())) {
						Thread.sleep(sleepTime.toMillis());
					}

					// Check the manager, synchronize on it to avoid interference with external calls.
					synchronized (licenceMgr) {
						licenceMgr.checkAndAdvance();

						// Reaching the end of the grace period stops the checker for good.
						if (licenceMgr.endOfGracePeriod(true)) {
							terminated = true;
						}
					}

					// The same catch-up rule as in the constructor applies after every run.
					if (!terminated) {
						nextRun = nextRun.plus(period);

						LocalDateTime now = LocalDateTime.now();
						if (now.isAfter(nextRun)) {
							// Don't execute all runs at once.
							TemporalAmount elapsedPeriod = Duration
									.ofSeconds(Duration.between(nextRun, now).getSeconds() % period.get(ChronoUnit.SECONDS));
							nextRun = now.plus(period).minus(elapsedPeriod).withSecond(0).withNano(0);
						}
					}
				}
				catch (InterruptedException ie) {
					// An interrupt from terminate is expected and stays silent. Any other
					// interrupt only cuts the current sleep short, and the check then runs early.
					if (!terminated) {
						String msg = "Someone interrupted the licence checker! This is not allowed. Ignoring it.";
						logger.log(Level.WARNING, msg, ie);
					}
				}
				catch (RuntimeException re) {
					String msg = "Caught runtime exception in the licence checker. Ignoring it.";
					logger.log(Level.WARNING, msg, re);
				}
				catch (VirtualMachineError vme) {
					LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
				}
			}
			while (!terminated && null != nextRun);
		}
		catch (ThreadDeath td) {
			String msg = "Someone tried to stop the licence checker! This is not allowed. Spawning a new one!";
			logger.log(Level.SEVERE, msg, td);

			LicenceChecker replace = new LicenceChecker(licenceMgr, null == period ? nextRun : nextRun.minus(period), period);

			replace.setName(getName());
			replace.setDaemon(isDaemon());

			// The new checker is registered with the manager, so a later terminate reaches it.
			licenceMgr.licenceChecker = replace;
			replace.start();
		}
	}


	/**
	 * Sets the flag before interrupting, so the InterruptedException that follows is not logged as
	 * a warning.
	 */
	void terminate() {
		this.terminated = true;
		interrupt();
	}
}
