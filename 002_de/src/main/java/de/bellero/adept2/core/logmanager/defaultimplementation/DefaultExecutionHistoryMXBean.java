package de.bellero.adept2.core.logmanager.defaultimplementation;

import static de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange.*;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default ExecutionHistoryMXBean implementation using SQL queries over JDBC.
 * 
 */
public class DefaultExecutionHistoryMXBean
		implements
			ExecutionHistoryMXBean
{

	/**
	 * Logger for this MBean.
	 */
	protected final Logger logger;

	/**
	 * The data source this MBean uses.
	 */
	protected final JDBCDataSource ds;

	/**
	 * Prepares an ExecutionHistoryMXBean.
	 * 
	 * @param ds
	 *            Data source this MBean should use.
	 * @param logService
	 *            The log service to use for logging.
	 */
	public DefaultExecutionHistoryMXBean(JDBCDataSource ds, LogService logService)
	{
		this.ds = ds;
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] getCountNodeStateChange(long[] timespans, StateChange... stateChanges)
	{
		ArgChecks.notNull(timespans, "timespans");
		// Every slot starts at -1, so a timespan that is skipped or whose query fails or yields no
		// row reports -1 rather than a count of zero.
		long[] ret = new long[timespans.length];
		for (int i = 0; ret.length > i; i++)
			ret[i] = -1;

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			con = ds.getConnection(true);
			Collection<Byte> codes = getNodeCodes(stateChanges);

			for (int i = 0; ret.length > i; i++)
			{
				// Non-positive timespans and an empty code set are never queried; an empty set
				// would leave the OR group empty and the SQL invalid.
				if (0 < timespans[i] && 0 < codes.size())
				{
					StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
					sb.append("ExecutionHistory").append(" eh WHERE eh.").append(
						"timestamp").append(">=?");
					// Always true here because the enclosing condition already requires at least
					// one code.
					if (0 < codes.size())
					{
						sb.append(" AND (");
						// One "eh.stateChange=?" per code joined by " OR ", e.g. three codes give
						// "eh.stateChange=? OR eh.stateChange=? OR eh.stateChange=?".
						sb.append(StringTools.repeat(STATE_CHANGE_EQUALITY, " OR ", codes.size()));
						sb.append(')');
					}

					// The query is built from constants only, the state change codes are bound
					// as parameters.
					try
					{
						pstmt = con.prepareStatement(sb.toString());
						// Timespans are in seconds; e.g. 3600 makes the lower bound one hour
						// before now. The product overflows for timespans above Long.MAX_VALUE /
						// 1000.
						Timestamp since = new Timestamp(System.currentTimeMillis() - (1000L * timespans[i]));
						// Parameter 1 is the timestamp, bound with a UTC calendar; the state
						// change codes fill parameters 2 onward in iteration order, matching the
						// repeated placeholders.
						pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
						int pos = 2;
						for (Byte code : codes)
							pstmt.setByte(pos++, code.byteValue());
						rs = pstmt.executeQuery();
						// COUNT(*) returns exactly one row, so a missing row points to a faulty
						// query rather than to zero matches.
						if (rs.next())
							ret[i] = rs.getInt(1);
						else
						{
							ret[i] = -1;
							String msg = "Counting nodes in specific states in the last %,d, seconds did not return a result. "
									+ "There may be a problem with the query '%s'.";
							msg = String.format(msg, timespans[i], sb.toString());
							logger.warning(msg);
						}
					}
					catch (SQLException sqle)
					{
						String msg = "Problems determining the amount of nodes in specific node states in the last %,d seconds. Ignoring request for this timespan.";
						logger.log(Level.WARNING, String.format(msg, timespans[i]), sqle);
					}
					finally
					{
						// The statement and result set are closed after each timespan and the
						// variables reset, so only the connection is left for the outer finally.
						rs = JDBCTools.close(rs);
						pstmt = JDBCTools.close(pstmt);
					}
				}
				else
					ret[i] = -1;
			}
		}
		catch (SQLException sqle)
		{
			String msg = "Could not retrieve read-only connection to database for counting nodes in specific" + "states.";
			logger.log(Level.WARNING, msg, sqle);
		}
		finally
		{
			// Also releases a statement or result set left open if an unchecked exception escaped
			// the loop.
			JDBCTools.closeQuietly(con, pstmt, rs);
		}

		return ret;
	}

	/**
	 * The SQL query to count the amount of instance state changes since 'timestamp' with
	 * placeholders %1$s and %2$s for the table contraints and additional table joins.
	 */
	public static final String INSTANCE_QUERY = String.format(
		"SELECT COUNT(*) FROM %s eh%%2$s WHERE %s>=? AND (%%1$s)",
		"ExecutionHistory", "timestamp");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, StateChange... stateChanges)
	{
		ArgChecks.notNull(timespans, "timespans");
		long[] ret = new long[timespans.length];
		for (int i = 0; ret.length > i; i++)
			ret[i] = -1;

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			con = ds.getConnection(true);
			Collection<Byte> codes = getInstanceCodes(stateChanges);

			for (int i = 0; ret.length > i; i++)
			{
				if (0 < timespans[i] && 0 < codes.size())
				{
					// The query is built from constants only, the state change codes are bound
					// as parameters.
					try
					{
						String statesEqual = StringTools.repeat(STATE_CHANGE_EQUALITY, " OR ", codes.size());
						// No extra joins are added, so the second placeholder becomes empty.
						String sql = String.format(INSTANCE_QUERY, statesEqual, "");
						pstmt = con.prepareStatement(sql);
						Timestamp since = new Timestamp(System.currentTimeMillis() - (1000L * timespans[i]));
						pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
						int pos = 2;
						for (Byte code : codes)
							pstmt.setByte(pos++, code.byteValue());
						rs = pstmt.executeQuery();
						if (rs.next())
							ret[i] = rs.getInt(1);
						else
						{
							ret[i] = -1;
							String msg = "Counting instances in specific instance execution statuses in the last %,d, seconds did not return a result. "
									+ "There may be a problem with the query '%s'.";
							msg = String.format(msg, timespans[i], sql);
							logger.warning(msg);
						}
					}
					catch (SQLException sqle)
					{
						String msg = "Problems determining the amount of instances for specific instance execution statuses in the last %,d seconds. Ignoring request for this timespan.";
						logger.log(Level.WARNING, String.format(msg, timespans[i]), sqle);
					}
					finally
					{
						rs = JDBCTools.close(rs);
						pstmt = JDBCTools.close(pstmt);
					}
				}
				else
					ret[i] = -1;
			}
		}
		catch (SQLException sqle)
		{
			String msg = "Could not retrieve read-only connection to database for counting instance execution" + " status changes.";
			logger.log(Level.WARNING, msg, sqle);
		}
		finally
		{
			JDBCTools.closeQuietly(con, pstmt, rs);
		}

		return ret;
	}

	/**
	 * Gets the codes of the node state changes among the given state changes.
	 * 
	 * @param stateChanges
	 *            State changes to test.
	 * @return Matching codes for node state changes active in the input, all node state change
	 *         codes if no state changes are given. May be empty.
	 */
	public static Collection<Byte> getNodeCodes(StateChange... stateChanges)
	{
		// Sized for the fourteen node state changes; as a set, duplicates in the input yield one
		// code and thus one placeholder.
		Collection<Byte> ret = new HashSet<Byte>(14);
		// Null or empty input means all node state changes. Input holding only non-node changes
		// gives an empty set, which callers answer with -1.
		if (null == stateChanges || 0 >= stateChanges.length)
		{
			// Default to all node state changes if none have been provided.
			ret.add(NODE_ACTIVATED.getCode());
			ret.add(NODE_SELECTED.getCode());
			ret.add(NODE_DESELECTED.getCode());
			ret.add(NODE_STARTED.getCode());
			ret.add(NODE_SUSPENDED.getCode());
			ret.add(NODE_RESUMED.getCode());
			ret.add(NODE_RESET_HARD.getCode());
			ret.add(NODE_RESET_SOFT.getCode());
			ret.add(NODE_RESET_TO.getCode());
			ret.add(NODE_SKIPPED.getCode());
			ret.add(NODE_FINISHED.getCode());
			ret.add(NODE_FAILED.getCode());
			ret.add(NODE_SUPPRESSED.getCode());
			ret.add(NODE_PROMOTED.getCode());
		}
		else
		{
			for (StateChange stateChange : stateChanges)
				if (NODE_ACTIVATED == stateChange
						|| NODE_SELECTED == stateChange
						|| NODE_DESELECTED == stateChange
						|| NODE_STARTED == stateChange
						|| NODE_SUSPENDED == stateChange
						|| NODE_RESUMED == stateChange
						|| NODE_RESET_HARD == stateChange
						|| NODE_RESET_SOFT == stateChange
						|| NODE_RESET_TO == stateChange
						|| NODE_SKIPPED == stateChange
						|| NODE_FINISHED == stateChange
						|| NODE_FAILED == stateChange
						|| NODE_SUPPRESSED == stateChange
						|| NODE_PROMOTED == stateChange)
				{
					ret.add(stateChange.getCode());
				}
		}
		return ret;
	}

	/**
	 * Gets the codes of the instance state changes among the given state changes.
	 * 
	 * @param stateChanges
	 *            State changes to test.
	 * @return Matching codes for instance state changes active in the input, all instance state
	 *         change codes if no state changes are given. May be empty.
	 */
	public static Collection<Byte> getInstanceCodes(StateChange... stateChanges)
	{
		// Sized for the six instance state changes; duplicates collapse as with node codes.
		Collection<Byte> ret = new HashSet<Byte>(6);
		// Null or empty input means all instance state changes; input with only non-instance
		// changes yields an empty set.
		if (null == stateChanges || 0 >= stateChanges.length)
		{
			// Default to all instance state changes if none have been provided.
			ret.add(INSTANCE_STARTED.getCode());
			ret.add(INSTANCE_SUSPENDED.getCode());
			ret.add(INSTANCE_RESUMED.getCode());
			ret.add(INSTANCE_FINISHED.getCode());
			ret.add(INSTANCE_FAILED.getCode());
			ret.add(INSTANCE_CHANGED.getCode());
		}
		else
		{
			for (StateChange stateChange : stateChanges)
				if (INSTANCE_STARTED == stateChange
						|| INSTANCE_SUSPENDED == stateChange
						|| INSTANCE_RESUMED == stateChange
						|| INSTANCE_FINISHED == stateChange
						|| INSTANCE_FAILED == stateChange
						|| INSTANCE_CHANGED == stateChange)
				{
					ret.add(stateChange.getCode());
				}
		}
		return ret;
	}

	/**
	 * Fragment of the SQL query to test whether a state change of the execution history
	 * equals a specific value. It provides a placeholder for the state change to compare.
	 */
	public static final String STATE_CHANGE_EQUALITY = String.format("eh.%s=?", "stateChange");

}
