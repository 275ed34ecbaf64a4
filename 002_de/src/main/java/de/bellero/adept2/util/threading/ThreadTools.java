package de.bellero.adept2.util.threading;

import java.io.PrintStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for threads.
 */
public final class ThreadTools {

	/** how often a thread group is checked for remaining threads, in milliseconds */
	private static final long POLL_INTERVAL = 100L;

	private ThreadTools() {
	}

	/**
	 * Prints the stacks of all live threads.
	 *
	 * @param out the stream to print to
	 */
	public static void dumpAllThreads(PrintStream out) {
		// This is a snapshot; threads may end before or while they are printed.
		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		out.println(String.format("Stacks of %d threads:", all.size()));
		for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
			Thread t = e.getKey();
			out.println(String.format("\"%s\" (id %d, %s%s, priority %d)", t.getName(), t.getId(), t.getState(),
					t.isDaemon() ? ", daemon" : "", t.getPriority()));
			for (StackTraceElement ste : e.getValue()) {
				out.println("\tat " + ste);
			}
			out.println();
		}
		out.flush();
	}

	/**
	 * Interrupts the threads of a group, waits for them to end and destroys the group. Threads that
	 * are still alive after the timeout are logged; the group is destroyed only if none is left.
	 * A negative timeout switches forced termination off: the threads are neither interrupted nor
	 * waited for, and the group is destroyed only if it is already empty.
	 *
	 * @param group the thread group; <code>null</code> does nothing
	 * @param timeout the time to wait for the threads to end, in milliseconds; negative: do not
	 *        interrupt and wait
	 * @param logger the logger
	 * @param level the level to log remaining threads at
	 */
	@SuppressWarnings("removal")
	public static void destroyThreadGroup(ThreadGroup group, long timeout, Logger logger, Level level) {
		if (group == null) {
			return;
		}
		if (timeout >= 0) {
			group.interrupt();
			// A timeout of 0 interrupts the threads but does not wait.
			long end = System.currentTimeMillis() + timeout;
			try {
				// Because of polling, the wait can exceed the timeout by up to POLL_INTERVAL.
				while (group.activeCount() > 0 && System.currentTimeMillis() < end) {
					Thread.sleep(POLL_INTERVAL);
				}
			}
			catch (InterruptedException ie) {
				// The flag is restored; the remaining threads are still checked below.
				Thread.currentThread().interrupt();
			}
		}
		// activeCount is an estimate, and enumerate drops threads that do not fit, hence the spare
		// slot. The count includes subgroups, since the enumeration is recursive.
		Thread[] threads = new Thread[group.activeCount() + 1];
		int n = group.enumerate(threads, true);
		// Any remaining thread prevents destruction. With a negative timeout the loop logs
		// nothing.
		if (n > 0) {
			for (int i = 0; i < n && timeout >= 0; i++) {
				String msg = "Thread '%s' of thread group '%s' did not end in time.";
				logger.log(level, String.format(msg, threads[i].getName(), group.getName()));
			}
		}
		else {
			try {
				if (!group.isDestroyed()) {
					group.destroy();
				}
			}
			catch (IllegalThreadStateException itse) {
				// destroy throws this when the group is not empty, for example when a thread
				// started after the enumeration.
				logger.log(level, String.format("Thread group '%s' could not be destroyed.", group.getName()), itse);
			}
		}
	}
}
