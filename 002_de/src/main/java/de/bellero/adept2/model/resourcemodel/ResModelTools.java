package de.bellero.adept2.model.resourcemodel;

import java.time.Duration;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;

/**
 * Tools for the resource model: the string forms of points in time (ISO 8601 / XML Schema
 * <code>dateTime</code>) and of periods (ISO 8601 durations, e.g. <code>P1D</code> or
 * <code>PT2H30M</code>).
 */
public final class ResModelTools {

	private ResModelTools() {
	}

	/**
	 * @param dateTime the point in time
	 * @return the string form, e.g. <code>2008-01-21T00:00:00Z</code>
	 */
	public static String dateTimeToString(ZonedDateTime dateTime) {
		// Only the offset is written, not the zone ID. For example,
		// 2008-01-21T01:00+01:00[Europe/Berlin] becomes 2008-01-21T01:00:00+01:00, and parsing
		// that back gives a fixed-offset zone.
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dateTime);
	}

	/**
	 * @param dateTime the string form of a point in time with offset (and optional zone ID)
	 * @return the point in time
	 * @throws DateTimeParseException if the string is no point in time
	 */
	public static ZonedDateTime parseDateTime(String dateTime) {
		// Surrounding whitespace is ignored. A string with neither an offset nor a zone fails to
		// parse.
		return ZonedDateTime.parse(dateTime.trim(), DateTimeFormatter.ISO_DATE_TIME);
	}

	/**
	 * @param amount a period ({@link Period}) or duration ({@link Duration})
	 * @return the ISO 8601 string form
	 */
	public static String timeAmountToString(TemporalAmount amount) {
		return amount.toString();
	}

	/**
	 * @param amount the ISO 8601 string form of a date-based period (<code>PnYnMnD</code>) or a
	 *            time-based duration (<code>PnDTnHnMnS</code>)
	 * @return the period or duration
	 * @throws DateTimeParseException if the string is neither
	 */
	public static TemporalAmount parseTimeAmount(String amount) {
		String s = amount.trim();
		TemporalAmount ret;
		try {
			// Period is tried first, so P1D gives a Period. PT2H and P1DT2H fail here and become
			// Durations, with P1DT2H giving PT26H. Only Duration's exception reaches the caller.
			ret = Period.parse(s);
		} catch (DateTimeParseException e) {
			ret = Duration.parse(s);
		}
		return ret;
	}
}
