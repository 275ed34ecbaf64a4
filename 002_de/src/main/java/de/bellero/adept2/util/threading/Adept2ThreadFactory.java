package de.bellero.adept2.util.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the threads of the platform's executors: they are named "&lt;name&gt;-&lt;number&gt;", may
 * get a priority and a stack size, and report uncaught exceptions to a logger.
 */
public class Adept2ThreadFactory implements ThreadFactory {

	private final String name;
	private final long stackSize;
	private final int priority;
	private final Logger logger;
	/**
	 * Starts at 0, so the first thread is named "<name>-1".
	 */
	private final AtomicInteger count = new AtomicInteger();
	private final ThreadGroup group;

	/**
	 * Threads with normal priority and default stack size.
	 *
	 * @param name the name of the threads
	 * @param logger the logger for uncaught exceptions, may be <code>null</code>
	 */
	public Adept2ThreadFactory(String name, Logger logger) {
		this(name, 0, Thread.NORM_PRIORITY, logger);
	}

	/**
	 * Threads with default stack size.
	 *
	 * @param name the name of the threads
	 * @param priority the priority of the threads, put into the range of thread priorities
	 * @param logger the logger for uncaught exceptions, may be <code>null</code>
	 */
	public Adept2ThreadFactory(String name, int priority, Logger logger) {
		this(name, 0, priority, logger);
	}

	/**
	 * @param name the name of the threads
	 * @param stackSize the stack size of the threads in bytes; 0 for the default
	 * @param priority the priority of the threads, put into the range of thread priorities
	 * @param logger the logger for uncaught exceptions, may be <code>null</code>
	 */
	public Adept2ThreadFactory(String name, long stackSize, int priority, Logger logger) {
		this.name = name;
		// Negative sizes become 0, which the Thread constructor takes as the platform default.
		this.stackSize = Math.max(0, stackSize);
		this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
		this.logger = logger;
		// All threads join the group of the thread that creates the factory, not of the one
		// calling newThread.
		this.group = Thread.currentThread().getThreadGroup();
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(group, r, name + "-" + count.incrementAndGet(), stackSize);
		// Set explicitly, as a new thread otherwise inherits the daemon status of the thread
		// calling newThread.
		t.setDaemon(false);
		// Capped again at the group's maximum, which may be lower than Thread.MAX_PRIORITY.
		t.setPriority(Math.min(priority, group.getMaxPriority()));
		if (null != logger) {
			// Without a logger no handler is set, and uncaught exceptions go to the thread group.
			t.setUncaughtExceptionHandler((thread, ex) -> logger.log(Level.SEVERE,
					String.format("Uncaught exception in thread '%s'.", thread.getName()), ex));
		}
		return t;
	}

	/**
	 * @return the name of the threads
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the logger for uncaught exceptions or <code>null</code>
	 */
	public Logger getLogger() {
		return logger;
	}
}
