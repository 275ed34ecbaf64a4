package de.bellero.adept2.util.objectpool.generic;

import java.util.Arrays;

/**
 * The stack of a caller at the time of its call (e.g. of a check-out), to find out later who holds
 * an object.
 */
public class CallerTrace {

	/**
	 * The thread itself is kept, so toString shows its name at printing time, not at recording
	 * time.
	 */
	private final Thread thread;
	private final long time;
	private final StackTraceElement[] stackTrace;

	/**
	 * Records the stack of the current thread.
	 *
	 * @param skipFrames the number of frames to leave out above the constructor's caller (e.g. 1 to
	 *            start at the caller of the method that records the trace)
	 */
	public CallerTrace(int skipFrames) {
		this.thread = Thread.currentThread();
		this.time = System.currentTimeMillis();
		// The JVM may return fewer frames than were on the stack, even none.
		StackTraceElement[] st = new Throwable().getStackTrace();
		// frame 0 is this constructor
		int from = Math.min(st.length, 1 + Math.max(0, skipFrames));
		// from is at most st.length, so copyOfRange yields an empty array instead of throwing when
		// skipFrames exceeds the stack.
		this.stackTrace = Arrays.copyOfRange(st, from, st.length);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Thread '").append(thread.getName()).append("' at ").append(time);
		for (StackTraceElement e : stackTrace) {
			sb.append("\n\tat ").append(e);
		}
		return sb.toString();
	}
}
