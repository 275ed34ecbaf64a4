package de.bellero.adept2.core.logmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The log manager keeps the logs of the server, above all the execution history.
 */
@ProxyAllow
public interface LogManager extends ADEPT2Service
{
	/** @return the execution history */
	public ExecutionHistory getExecutionHistory();

	/** Runs an SQL query on the logs' database; the result set must be closed by the caller. */
	public ResultSet query(SessionToken session, String sqlQuery, int maxEntries) throws SQLException;

	/** Formats a condition for the log (see {@link Log#formatCondition}). */
	public String formatCondition(SessionToken session, Log log, String conditionFormat, Serializable... values)
			throws DataSourceException;
}
