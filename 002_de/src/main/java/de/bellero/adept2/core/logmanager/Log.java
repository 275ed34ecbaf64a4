package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A log of a log manager: a table of entries of a schema that can be read with conditions.
 * Conditions are SQL where clauses in which <code>{c:column op}</code> frames stand for the
 * comparison of a column with a value (see {@link #formatCondition}).
 */
public interface Log
{
	/** @return the name of the log (its table) */
	public String getName();

	/** @return the schema of the log */
	public Schema getSchema();

	/** @return the entry with the ID, only the given columns (all if none), or null */
	public LogEntry read(SessionToken session, long logEntryID, String... columnNames) throws DataSourceException;

	/** @return the entries matching the where clause, in the order given, at most maxEntries (0: all) */
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int maxEntries,
			String... columnNames) throws DataSourceException;

	/** @return the entries matching the where clause, from startEntry on, at most maxEntries (0: all) */
	public LogEntrySet read(SessionToken session, String sqlWhereClause, String sqlOrderByClause, int startEntry,
			int maxEntries, String... columnNames) throws DataSourceException;

	/** @return the number of entries matching the where clause */
	public long count(SessionToken session, String sqlWhereClause) throws DataSourceException;

	/** Runs an SQL query on the log's database; the result set must be closed by the caller. */
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException;

	/**
	 * Replaces each <code>{c:[prefix.]column [operator]}</code> frame of the format by the SQL
	 * comparison of the column with the corresponding value.
	 */
	public String formatCondition(SessionToken session, String conditionFormat, Serializable... values)
			throws DataSourceException;
}
