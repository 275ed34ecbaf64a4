package de.bellero.adept2.base.registry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records as lines of comma-separated values: time (ISO-8601), level, logger, thread
 * ID, message and the stack trace of a thrown exception. Each value is quoted; quotes within a
 * value are doubled.
 */
public class CSVFormatter extends Formatter
{
	private static final String LINE_SEPARATOR = System.lineSeparator();

	@Override
	public String format(LogRecord record)
	{
		StringBuilder sb = new StringBuilder();
		// Instant.toString writes the time in UTC with a trailing Z.
		append(sb, Instant.ofEpochMilli(record.getMillis()).toString()).append(',');
		append(sb, record.getLevel().getName()).append(',');
		append(sb, record.getLoggerName()).append(',');
		append(sb, Integer.toString(record.getThreadID())).append(',');
		append(sb, formatMessage(record)).append(',');
		// Without a throwable, an empty quoted sixth field is still written, so every line has six
		// fields.
		String thrown = null;
		if (null != record.getThrown())
		{
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw))
			{
				// The stack trace spans several lines; the quotes keep it within one field.
				record.getThrown().printStackTrace(pw);
			}
			thrown = sw.toString();
		}
		append(sb, thrown);
		sb.append(LINE_SEPARATOR);
		return sb.toString();
	}

	private static StringBuilder append(StringBuilder sb, String value)
	{
		sb.append('"');
		if (null != value)
			sb.append(value.replace("\"", "\"\""));
		sb.append('"');
		return sb;
	}
}
