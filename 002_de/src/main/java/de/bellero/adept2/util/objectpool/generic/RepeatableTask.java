package de.bellero.adept2.util.objectpool.generic;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A task run by a {@link RepeatableTaskExecutor}: once {@link #start() started} it runs after its
 * initial delay and then again after each repeating delay, until it is {@link #stop() stopped} or
 * its repeating delay is negative.
 */
public abstract class RepeatableTask {

	private final RepeatableTaskExecutor executor;

	/** the pending run, <code>null</code> if none */
	private ScheduledFuture<?> nextRun;

	/** whether {@link #stop()} was called after the last scheduling */
	private boolean stopped;

	/**
	 * @param executor the executor that runs the task
	 */
	protected RepeatableTask(RepeatableTaskExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Does the work of the task.
	 */
	protected abstract void run();

	/**
	 * @return the delay of the first run after {@link #start()} in milliseconds; negative for no run.
	 *         By default the repeating delay.
	 */
	protected long getInitialRunDelay() {
		return getRepeatingRunDelay();
	}

	/**
	 * @return the delay between two runs in milliseconds; negative for no repetition
	 */
	protected abstract long getRepeatingRunDelay();

	/**
	 * Schedules the first run unless a run is already pending.
	 */
	public synchronized void start() {
		// A pending run is kept; setNextRun moves it.
		if (null == nextRun) {
			schedule(getInitialRunDelay());
		}
	}

	/**
	 * Cancels the pending run; a run in progress is finished.
	 */
	public synchronized void stop() {
		// Set even when nothing is pending, so a run in progress does not schedule its successor.
		stopped = true;
		if (null != nextRun) {
			nextRun.cancel(false);
			nextRun = null;
		}
	}

	/**
	 * Replaces the pending run by one after the given delay.
	 *
	 * @param delay the delay in milliseconds
	 */
	public synchronized void setNextRun(long delay) {
		// Cancelling first keeps at most one run pending.
		stop();
		schedule(delay);
	}

	private void schedule(long delay) {
		// Cleared on every scheduling, so a later start or setNextRun undoes an earlier stop.
		stopped = false;
		// A negative delay schedules nothing and leaves nextRun null, as does a shut down
		// executor.
		if (delay >= 0) {
			nextRun = executor.schedule(this::runAndReschedule, delay, TimeUnit.MILLISECONDS);
		}
	}

	private void runAndReschedule() {
		synchronized (this) {
			// Cleared before run(), so a start or setNextRun inside run() is seen by the check
			// below and not doubled.
			nextRun = null;
		}
		try {
			run();
		}
		finally {
			synchronized (this) {
				// Reschedules only if the run neither rescheduled nor stopped the task, also when
				// run() throws.
				if (null == nextRun && !stopped) {
					schedule(getRepeatingRunDelay());
				}
			}
		}
	}
}
