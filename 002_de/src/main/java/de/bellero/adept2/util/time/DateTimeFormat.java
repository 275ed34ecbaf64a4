package de.bellero.adept2.util.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats points in time for messages.
 */
public final class DateTimeFormat {

	/** date and time in the time zone of the machine, e.g. "2024-03-01 14:05:09.123" */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private DateTimeFormat() {
	}

	/**
	 * @param millis milliseconds since the epoch
	 * @return the date and time in the time zone of the machine, e.g. "2024-03-01 14:05:09.123"
	 */
	public static String formatDateTime(long millis) {
		// The machine's default zone is read on each call. DateTimeFormatter is immutable, so one
		// instance serves all threads.
		return FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}
}
