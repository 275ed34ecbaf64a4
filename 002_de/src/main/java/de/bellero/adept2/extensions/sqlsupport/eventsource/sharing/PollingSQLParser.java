package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.util.ArgChecks;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a polling statement. A polling statement is an SQL query in which each condition selecting the rows of the
 * polled sources is written as
 *
 * <pre>
 * ${condition: keyColumn = value [, keyColumn = value]* [; additional condition]}
 * </pre>
 *
 * e.g. <code>SELECT ORDER_ID, STATE FROM ORDERS WHERE ${condition: ORDER_ID = %i:orderID%; STATE = 'DONE'}</code>. The
 * values are usually parameter references of the activities' data (<code>%t:name%</code>); the statement selects the
 * columns of the referenced key parameters first, in the order of their first occurrence. Quoted text (single or
 * double quotes) is not interpreted.
 */
class PollingSQLParser
{
	/** The start of a condition. */
	static final String CONDITION_START = "${condition:";

	private final String statement;

	/**
	 * @param statement
	 *            the polling statement
	 */
	PollingSQLParser(String statement)
	{
		this.statement = ArgChecks.notNull(statement, "statement");
	}

	/**
	 * @return the parsed statement
	 * @throws ParseException
	 *             if a condition is not closed, has no key column or a key column without name or value
	 */
	PollingSQL parse() throws ParseException
	{
		StringBuilder sql = new StringBuilder();
		List<PollingSQL.Condition> conditions = new ArrayList<>();
		int pos = 0;
		while (true)
		{
			int start = indexOutsideQuotes(statement, CONDITION_START, pos, statement.length());
			if (start < 0)
			{
				sql.append(statement, pos, statement.length());
				break;
			}
			sql.append(statement, pos, start);
			int bodyStart = start + CONDITION_START.length();
			int end = indexOutsideQuotes(statement, "}", bodyStart, statement.length());
			if (end < 0)
				throw new ParseException("The condition is not closed by '}': " + statement.substring(start), start);
			conditions.add(parseCondition(bodyStart, end));
			sql.append(PollingSQL.CONDITIONS_PLACEHOLDER);
			pos = end + 1;
		}
		if (conditions.isEmpty())
		{
			String msg = "The polling statement has no condition '%s...}' selecting the rows of the sources.";
			throw new ParseException(String.format(msg, CONDITION_START), 0);
		}
		return new PollingSQL(sql.toString(), conditions);
	}

	/** Parses the body of a condition between the given offsets. */
	private PollingSQL.Condition parseCondition(int from, int to) throws ParseException
	{
		int semicolon = indexOutsideQuotes(statement, ";", from, to);
		int keysEnd = semicolon < 0 ? to : semicolon;
		String additional = null;
		if (semicolon >= 0)
		{
			additional = statement.substring(semicolon + 1, to).trim();
			if (additional.isEmpty())
				additional = null;
		}

		Map<String, String> keyColumns = new LinkedHashMap<>();
		int pos = from;
		while (pos < keysEnd)
		{
			int comma = indexOutsideQuotes(statement, ",", pos, keysEnd);
			int itemEnd = comma < 0 ? keysEnd : comma;
			String item = statement.substring(pos, itemEnd);
			int eq = indexOutsideQuotes(item, "=", 0, item.length());
			if (eq < 0)
				throw new ParseException("The key column '" + item.trim() + "' has no value ('column = value').", pos);
			String column = item.substring(0, eq).trim();
			String value = item.substring(eq + 1).trim();
			if (column.isEmpty() || value.isEmpty())
				throw new ParseException("The key column '" + item.trim() + "' has no name or no value.", pos);
			if (null != keyColumns.put(column, value))
				throw new ParseException("The key column '" + column + "' is given twice in one condition.", pos);
			pos = itemEnd + 1;
		}
		if (keyColumns.isEmpty())
			throw new ParseException("The condition has no key column.", from);
		return new PollingSQL.Condition(keyColumns, additional);
	}

	/**
	 * Finds the string outside of quoted text.
	 *
	 * @return the index, -1 if not found before {@code to}
	 */
	private static int indexOutsideQuotes(String text, String str, int from, int to)
	{
		char quote = 0;
		for (int i = from; i < to; i++)
		{
			char c = text.charAt(i);
			if (0 != quote)
			{
				if (c == quote)
					quote = 0;
			}
			else if ('\'' == c || '"' == c)
				quote = c;
			else if (text.startsWith(str, i) && i + str.length() <= to)
				return i;
		}
		return -1;
	}
}
