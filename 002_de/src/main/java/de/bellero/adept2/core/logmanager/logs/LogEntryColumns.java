package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.model.logmanagement.LogEntry;

import java.sql.Timestamp;

/**
 * Reads optional columns of log entries: a column that is absent from the entry's schema or null gives {@code null}.
 */
final class LogEntryColumns
{
	private LogEntryColumns()
	{
	}

	/** @return whether the schema of the entry has the column */
	static boolean has(LogEntry entry, String column)
	{
		// A negative index means the schema lacks the column. It is checked before isNull so that
		// entries of narrower schemas, e.g. rows without an error column, can be read.
		return entry.getSchema().indexOfColumn(column) >= 0;
	}

	static String string(LogEntry entry, String column)
	{
		return has(entry, column) && !entry.isNull(column) ? entry.getString(column) : null;
	}

	static Long longValue(LogEntry entry, String column)
	{
		// The value is boxed so that an absent column and a null value both give null instead of
		// 0.
		return has(entry, column) && !entry.isNull(column) ? Long.valueOf(entry.getLong(column)) : null;
	}

	static Integer integer(LogEntry entry, String column)
	{
		return has(entry, column) && !entry.isNull(column) ? Integer.valueOf(entry.getInteger(column)) : null;
	}

	static Boolean bool(LogEntry entry, String column)
	{
		return has(entry, column) && !entry.isNull(column) ? Boolean.valueOf(entry.getBoolean(column)) : null;
	}

	/** @return the time of a timestamp column in milliseconds */
	static Long timestamp(LogEntry entry, String column)
	{
		if (!has(entry, column) || entry.isNull(column))
			return null;
		Timestamp ts = entry.getTimestamp(column);
		// getTimestamp is guarded as well, so a null Timestamp gives null rather than a
		// NullPointerException.
		return null == ts ? null : Long.valueOf(ts.getTime());
	}
}
