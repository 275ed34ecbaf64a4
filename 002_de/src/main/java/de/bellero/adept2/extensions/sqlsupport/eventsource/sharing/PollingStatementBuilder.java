package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The polling statement builder helps constructing the correct SQL polling statement at runtime. For this it interprets the
 * definition of this polling statement provided via a {@link PollingSQL}.
 * 
 * The polling statement builder encapsulates all control metadata that are independent from the concrete runtime settings (such
 * as the actual values of input parameters).
 * 
 * In order to poll for multiple event source bindings at once (implying that the same SQL needs to be executed for them) we
 * register/prepare the SQL only once and then repeatedly execute it with the actual polling values. In order to reduce database
 * accesses, multiple polling statements (one for each event source binding) are bundled together in one prepared statement.
 * 
 * Parameter references within the conditions are replaced with SQL bind variables ("?"). Thus values can be assigned at
 * runtime.
 * 
 * The element "conditions" needs special handling, since we are supposed to bundle multiple conditions within one single
 * statement!
 */
class PollingStatementBuilder
{
	protected final Logger logger;

	/** The definition of the polling SQL. */
	private PollingSQL sql;

	/** The connection used for preparing the statements. */
	private Connection con;

	/** Already created statements (mapped by the number of concatenated statements). */
	private Map<Integer, PreparedStatement> cachedStmts = new HashMap<Integer, PreparedStatement>();

	/** Max. number of events that can be bundled within one prepared statement (at most). */
	private int maxEvents;

	/** References to the parameters used in the single conditions. */
	private List<List<ParameterRef>> refsPerCond = new ArrayList<List<ParameterRef>>();


	/**
	 * Constructor. Sets up the template for the SQL polling query / finds out how many polling queries can be bundled within
	 * one prepared statement.
	 * 
	 * @param sql
	 *            The definition of the polling source for a SQL-based event type, can't be <code>null</code>.
	 * @param con
	 *            The connection to the database, can't be <code>null</code>.
	 * @param maxLength
	 *            The maximum length of the complete bundled SQL statement (in characters).
	 * @param maxParams
	 *            The maximum number of parameters of the complete bundled SQL statement.
	 * @param maxInParams
	 *            The maximum number of parameters in an IN clause (alternatively to a disjunction of multiple ORs).
	 * @param logger
	 *            The logger.
	 */
	public PollingStatementBuilder(PollingSQL sql,
	                               Connection con,
	                               int maxLength,
	                               int maxParams,
	                               int maxInParams,
	                               Logger logger)
	{
		ArgChecks.notNull(sql, "sql");
		ArgChecks.notNull(con, "con");

		this.logger = logger;

		this.sql = sql;
		this.con = con;

		// In order to bundle the different conditions within a final SQL statement, the conditions need to be concatenated.
		// The parameter references of each single condition are remembered, so that the corresponding bind parameters can be
		// set systematically: all parameters of one event, followed by all parameters of the next event and so on.

		// The following code has two parts:
		// 1.) It determines how many events can be bundled within one single prepared statement (cf. maxEvents).
		// 2.) It remembers the references to the parameters for the different conditions (cf. refsPerCond).

		int baseLength = sql.getSql().replace("${conditions}", "").length();
		// Characters one event adds across all conditions, not counting separators.
		int lengthPerEvent = 0;
		// Separator characters an event adds for each condition, needed for every event except the
		// first.
		int glueLengthPerEvent = 0;
		// Bind variables one event contributes across all conditions.
		int paramsPerEvent = 0;

		boolean hasInOperator = false;
		for (PollingSQL.Condition cond : sql.getConditions())
		{
			List<ParameterRef> refs = new ArrayList<ParameterRef>();

			// If only one key column must match and there are no additional conditions, an IN clause is used to bundle
			// multiple events.
			if (cond.getKeyColumns().size() == 1 && cond.getAdditionalConditions() == null)
			{
				hasInOperator = true;

				String columnName = cond.getKeyColumns().keySet().iterator().next();
				String columnValue = cond.getKeyColumns().get(columnName);

				ParameterRefReplacer replacer = ParameterRefTools.getReplacer(columnValue, null);
				for (; replacer.findNext();)
				{
					refs.add(replacer.getParameterRef());

					replacer.replaceWith("?");

					paramsPerEvent++;
				}
				// The whole rewritten value is repeated once per event in the IN list. A value
				// holding several references therefore adds several bind variables per event.
				columnValue = replacer.getProcessedString(); // the new column value containing "?" now

				baseLength += columnName.length();

				baseLength += " IN (".length();
				baseLength += ")".length();

				lengthPerEvent += columnValue.length();

				// this value must be added for each event without the column name and the left parenthesis
				glueLengthPerEvent += ",".length();
			}
			else // use other more general condition
			{
				baseLength += "(".length();
				baseLength += ")".length();

				// Parentheses around a single event's condition are needed only when it joins
				// several terms with AND. Otherwise OR would bind across the terms.
				if (cond.getKeyColumns().size() > 1 || cond.getAdditionalConditions() != null)
				{
					lengthPerEvent += "(".length();
				}

				boolean firstCond = true;
				for (String columnName : cond.getKeyColumns().keySet())
				{
					if (firstCond)
					{
						firstCond = false;
					}
					else
					{
						lengthPerEvent += " AND ".length();
					}

					// determine replacement for columnValue if it is a parameter
					String columnValue = cond.getKeyColumns().get(columnName);

					// there may be parameters containing in the column value (the user wants to match against a data element
					// value) -->
					// in this case we must add parameter refs for each event
					ParameterRefReplacer replacer = ParameterRefTools.getReplacer(columnValue, null);
					for (; replacer.findNext();)
					{
						refs.add(replacer.getParameterRef());

						replacer.replaceWith("?");

						paramsPerEvent++;
					}
					columnValue = replacer.getProcessedString(); // the new column value containing "?" now

					lengthPerEvent += columnName.length();
					lengthPerEvent += "=".length();
					lengthPerEvent += columnValue.length();
				}

				if (cond.getAdditionalConditions() != null)
				{
					lengthPerEvent += " AND ".length();

					String addCond = cond.getAdditionalConditions();

					ParameterRefReplacer replacer = ParameterRefTools.getReplacer(addCond, null);
					for (; replacer.findNext();)
					{
						refs.add(replacer.getParameterRef());

						replacer.replaceWith("?");

						paramsPerEvent++;
					}
					addCond = replacer.getProcessedString(); // the new string containing "?" now

					lengthPerEvent += addCond.length();
				}

				if (cond.getKeyColumns().size() > 1 || cond.getAdditionalConditions() != null)
				{
					lengthPerEvent += ")".length();
				}

				// this value must be added for each event, beside the first (leading "OR" must be left out)
				glueLengthPerEvent += " OR ".length();
			}

			// One list per condition, in the order the conditions are listed. The binding loop in
			// prepareStatement relies on this order matching the order in which the conditions
			// replace the placeholders.
			refsPerCond.add(refs);
		}

		// determine max. number of polling events that can be executed using one statement (stored in events)
		int lengthSum = baseLength;
		int paramSum = 0;
		int events = 0;
		// Simulates the statement growing by one event at a time. Each event adds lengthPerEvent
		// and paramsPerEvent, and every event after the first also adds the glue (separator) text.
		for (;;)
		{
			if (events > 0)
			{
				lengthSum += glueLengthPerEvent;
			}

			lengthSum += lengthPerEvent;

			paramSum += paramsPerEvent;

			// An event is counted only if the statement still fits with it, so maxEvents is the
			// largest count within both limits. It can be 0 when one event alone is too long or
			// has too many parameters. In that case only an empty list passes the size check in
			// prepareStatement.
			if (lengthSum > maxLength || paramSum > maxParams)
			{
				break; // we are going to exceed!
			}

			events++;

			// Without conditions an event adds nothing, so neither limit would ever be reached.
			if (lengthPerEvent == 0 && glueLengthPerEvent == 0 && paramsPerEvent == 0)
			{
				break;
			}

			// The IN cap counts events, not bind variables. It is checked after the event is
			// counted, so maxEvents never exceeds maxInParams when any condition uses IN.
			if (hasInOperator && events >= maxInParams)
			{
				break; // we reached the max. number of events in an IN clause
			}
		}

		// number of events that can be bundled within one prepared statement
		maxEvents = events;
	}

	/**
	 * Returns the number of events for which the polling may be combined within one prepared statement. If more events need to
	 * be polled for, multiple prepared statements need to be used.
	 * 
	 * @return The max. number of events to be polled using one prepared statement.
	 */
	public int getMaxEvents()
	{
		return maxEvents;
	}

	/**
	 * Prepares a new statement combining the polling statements for different event source bindings (referenced by their
	 * contexts).
	 * 
	 * @param dataContexts
	 *            A list of data contexts containing the current polling runtime parameters (can't be <code>null</code>, must
	 *            be larger than 0, must not be larger than {@link #getMaxEvents()}).
	 * @return The prepared statement for the polling of the given data contexts (initialized with the data contexts' values).
	 * @throws SQLException
	 *             If the statement can't be prepared or its parameters can't be set.
	 * @throws NoSuchParameterException
	 *             If the template contains parameter refs that do not match the static parameters of the event source node.
	 * @throws InvalidDataTypeException
	 *             If the given contexts contain parameter refs whose value can't be converted into an acceptable Java type.
	 */
	public PreparedStatement prepareStatement(List<? extends DataContext> dataContexts)
	        throws SQLException,
	        NoSuchParameterException,
	        InvalidDataTypeException
	{
		ArgChecks.notNull(dataContexts, "dataContexts");

		int eventCount = dataContexts.size();
		// Larger lists must be split by the caller into chunks of at most getMaxEvents() entries.
		if (eventCount > this.maxEvents)
		{
			String msg =
			        "The given number of data contexts exceeds the maximum number of events that can be polled per prepared statement.";
			throw new IllegalArgumentException(msg);
		}

		// re-use already prepared statements if possible
		PreparedStatement pstmt = cachedStmts.get(eventCount);
		if (pstmt == null)
		{
			StringBuilder query = new StringBuilder(); // will be the SQL statement
			List<ParameterRef> refs = new ArrayList<ParameterRef>(); // collects the refs of the conditions

			StringBuilder temp = new StringBuilder(); // used to temporarily construct the conditions for the elements

			query.append(sql.getSql());

			for (PollingSQL.Condition cond : sql.getConditions())
			{
				// temp is reused for every condition and must start empty, because its content
				// replaces one placeholder.
				temp.setLength(0);

				if (cond.getKeyColumns().size() == 1 && cond.getAdditionalConditions() == null)
				{
					String columnName = cond.getKeyColumns().keySet().iterator().next();
					String columnValue = cond.getKeyColumns().get(columnName);

					// there may be parameters containing in the column value (the user wants to match against a data element
					// value) -->
					// in this case we must add parameter refs for each event
					ParameterRefReplacer replacer = ParameterRefTools.getReplacer(columnValue, null);
					for (; replacer.findNext();)
					{
						refs.add(replacer.getParameterRef());

						replacer.replaceWith("?");
					}
					columnValue = replacer.getProcessedString(); // the new column value containing "?" now

					temp.append(columnName).append(" IN (");
					for (int i = 0; i < eventCount; i++)
					{
						if (i > 0)
							temp.append(",");

						temp.append(columnValue);
					}
					temp.append(")");
				}
				else // use other more general condition
				{
					if (cond.getKeyColumns().size() > 1 || cond.getAdditionalConditions() != null)
					{
						temp.append("(");
					}

					boolean firstCond = true;
					for (String columnName : cond.getKeyColumns().keySet())
					{
						if (firstCond)
						{
							firstCond = false;
						}
						else
						{
							temp.append(" AND ");
						}

						// determine replacement for columnValue if it is a parameter
						String columnValue = cond.getKeyColumns().get(columnName);

						// there may be parameters containing in the column value (the user wants to match against a data element
						// value) -->
						// in this case we must add parameter refs for each event
						ParameterRefReplacer replacer = ParameterRefTools.getReplacer(columnValue, null);
						for (; replacer.findNext();)
						{
							refs.add(replacer.getParameterRef());

							replacer.replaceWith("?");
						}
						columnValue = replacer.getProcessedString(); // the new column value containing "?" now

						temp.append(columnName).append("=").append(columnValue);
					}

					if (cond.getAdditionalConditions() != null)
					{
						String addCond = cond.getAdditionalConditions();

						ParameterRefReplacer replacer = ParameterRefTools.getReplacer(addCond, null);
						for (; replacer.findNext();)
						{
							refs.add(replacer.getParameterRef());

							replacer.replaceWith("?");
						}
						addCond = replacer.getProcessedString(); // the new string containing "?" now

						temp.append(" AND ").append(addCond);
					}

					if (cond.getKeyColumns().size() > 1 || cond.getAdditionalConditions() != null)
					{
						temp.append(")");
					}

					// Built once per condition and then repeated for each event, because every
					// event uses the same bind-variable pattern.
					String singleEventCond = temp.toString();

					temp.setLength(0);

					// The OR group of all events is wrapped in parentheses so it stays one operand
					// when the surrounding SQL combines it with other predicates.
					temp.append("(");
					for (int i = 0; i < eventCount; i++)
					{
						if (i > 0)
							temp.append(" OR ");

						temp.append(singleEventCond);
					}
					temp.append(")");
				}

				// put it in the sql statement
				int start = query.indexOf("${conditions}");
				query.replace(start, start + "${conditions}".length(), temp.toString());
			}

			// now we finally can compile / convert the fixed query string into a prepared statement
			pstmt = con.prepareStatement(query.toString());

			cachedStmts.put(eventCount, pstmt);
		}

		// fill values into our prepared statement: for each condition the parameters of all events in order
		ParameterMetaData metaData = null;
		try
		{
			// A driver may not support parameter metadata. In that case metaData stays null and is
			// passed on as null.
			metaData = pstmt.getParameterMetaData();
		}
		catch (SQLException ignore)
		{
			// parameter metadata is optional
		}

		// JDBC bind indices start at 1.
		int paramIndex = 1;
		// Binding order follows the SQL text: for each condition, every event's copy is
		// consecutive, and within one copy the references appear in textual order. Example: two
		// conditions with 1 and 2 references and 3 events bind indices 1 to 3 for the first
		// condition and 4 to 9 for the second.
		for (List<ParameterRef> condRefs : refsPerCond)
		{
			for (int e = 0; e < eventCount; e++)
			{
				DataContext dataContext = dataContexts.get(e);

				for (ParameterRef ref : condRefs)
				{
					DatabaseComponentHelpers.setInputParam(ref, dataContext, pstmt, metaData, paramIndex, logger);

					paramIndex++;
				}
			}
		}

		return pstmt;
	}

	/** Closes all cached prepared statements. */
	public void close() throws SQLException
	{
		for (PreparedStatement pstmt : cachedStmts.values())
		{
			pstmt.close();
		}

		// Clearing makes later calls prepare new statements instead of returning closed ones.
		cachedStmts.clear();
	}
}
