package de.bellero.adept2.extensions.sqlsupport.eventsource;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.core.eventmanager.dbevents.ResultSetEventImpl;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An event source polling a database table with a query: if the query returns rows, they are passed to the handlers as
 * one result set event over the open, scrollable and updatable result set (so a handler like the SQL
 * <code>InstanceStartEventHandler</code> can start an instance per row and mark the handled rows through the result
 * set's connection, committing per row). Rows a handler did not commit are rolled back after the handling.
 */
@ConfigurationDescription(properties = {
		@Property(name = DBEventSource.CONF_STATEMENT, isRequired = true, description = "The query selecting the rows of new events (only unhandled rows, e.g. by a state column the handler updates)."),
		@Property(name = DBEventSource.CONF_DATA_SOURCE, defaultNull = true, description = "The name of the JDBC data source service; if not set the JDBC settings are used."),
		@Property(name = DBEventSource.CONF_JDBC_DRIVER, defaultNull = true, description = "The class of the JDBC driver."),
		@Property(name = DBEventSource.CONF_JDBC_URL, defaultNull = true, description = "The JDBC URL of the database."),
		@Property(name = DBEventSource.CONF_JDBC_USER, defaultNull = true, description = "The user name at the database."),
		@Property(name = DBEventSource.CONF_JDBC_PASSWORD, defaultNull = true, description = "The password at the database (encrypted)."),
		@Property(name = DBEventSource.CONF_POLL_TIME, type = Property.Type.LONG, defaultValue = "10000", description = "The time span between two polls in milliseconds."),
		@Property(name = DBEventSource.CONF_START_POINT, type = Property.Type.LONG, defaultValue = "0", description = "The time (milliseconds since 1970) of the first poll.") })
public class DBEventSource extends AbstractEventSource<ResultSetEvent>
{
	static final String CONF_STATEMENT = "Statement";

	static final String CONF_DATA_SOURCE = "DataSource";

	static final String CONF_JDBC_DRIVER = "JdbcDriver";

	static final String CONF_JDBC_URL = "JdbcConnectionURL";

	static final String CONF_JDBC_USER = "JdbcUserName";

	static final String CONF_JDBC_PASSWORD = "JdbcPassword";

	static final String CONF_POLL_TIME = "PollTime";

	static final String CONF_START_POINT = "StartPoint";

	/** The event manager. */
	protected final DefaultEventManager eventManager;

	protected final String statement;

	protected final String dataSource;

	protected final String jdbcDriver;

	protected final String jdbcUrl;

	protected final String jdbcUser;

	protected final String jdbcPassword;

	protected final long pollTime;

	protected final long startPoint;

	/**
	 * @param conf
	 *            the configuration of the source
	 * @param eventManager
	 *            the event manager
	 * @param registry
	 *            the registry
	 * @throws ConfigurationException
	 *             if the configuration is invalid
	 */
	public DBEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry)
			throws ConfigurationException
	{
		super(registry, DBEventSource.class.getSimpleName());
		this.eventManager = ArgChecks.notNull(eventManager, "eventManager");
		ConfigurationDescriptionTools.validateConfiguration(conf, DBEventSource.class, true, sourceType);
		this.statement = conf.getString(CONF_STATEMENT);
		this.dataSource = conf.getString(CONF_DATA_SOURCE, null);
		this.jdbcDriver = conf.getString(CONF_JDBC_DRIVER, null);
		this.jdbcUrl = conf.getString(CONF_JDBC_URL, null);
		this.jdbcUser = conf.getString(CONF_JDBC_USER, null);
		try
		{
			this.jdbcPassword = conf.containsKey(CONF_JDBC_PASSWORD)
					? ConfigurationTools.parsePassword(conf, CONF_JDBC_PASSWORD) : null;
		}
		catch (GeneralSecurityException gse)
		{
			throw new ConfigurationException("The JDBC password of the database event source cannot be parsed.", gse);
		}
		this.pollTime = conf.getLong(CONF_POLL_TIME);
		this.startPoint = conf.getLong(CONF_START_POINT);
		if (!ConfigurationTools.stringValid(dataSource) && !ConfigurationTools.stringValid(jdbcUrl))
			throw new ConfigurationException("The database event source needs either 'DataSource' or 'JdbcConnectionURL'.");
	}

	@Override
	public long getPollTime()
	{
		return pollTime;
	}

	@Override
	public long getStartTime()
	{
		return startPoint;
	}

	@Override
	public void init()
	{
		terminated = false;
	}

	@Override
	public void terminate()
	{
		maskedInterrupt();
	}

	/** @return a connection for polling (auto-commit off) */
	protected Connection connect() throws ServiceNotKnownException, ConfigurationException, SQLException
	{
		Connection ret;
		if (ConfigurationTools.stringValid(dataSource))
		{
			ret = eventManager.getConnection(dataSource, false);
			ret.setAutoCommit(false);
		}
		else
			ret = eventManager.getConnection(jdbcDriver, jdbcUrl, jdbcUser, jdbcPassword);
		return ret;
	}

	@Override
	public void checkForAndHandleEvent()
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			con = connect();
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			rs = stmt.executeQuery(statement);
			if (rs.next() && !Thread.currentThread().isInterrupted())
			{
				rs.beforeFirst();
				ResultSetEvent event = new ResultSetEventImpl(eventManager.getURIs(), eventType, getType(), getID(), rs);
				if (logger.isLoggable(Level.FINER))
					logger.finer(String.format("Handling event '%s/%d'.", getHierarchicalSourceName(), event.getID()));
				forwardEvent(event, false, true);
			}
			// changes a handler did not commit are not kept
			con.rollback();
		}
		catch (EventHandlingException ehe)
		{
			rollbackQuietly(con);
			String msg = "Handling the event of database event source '%s' failed. Polling will continue.";
			logger.log(Level.INFO, String.format(msg, getHierarchicalSourceName()), ehe);
		}
		catch (ServiceNotKnownException | ConfigurationException | SQLException e)
		{
			rollbackQuietly(con);
			String msg = "Polling the database for event source '%s' with '%s' failed. Polling will continue.";
			logger.log(Level.INFO, String.format(msg, getHierarchicalSourceName(), statement), e);
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
		}
	}

	private void rollbackQuietly(Connection con)
	{
		if (null == con)
			return;
		try
		{
			con.rollback();
		}
		catch (SQLException sqle)
		{
			logger.log(Level.FINE, "Rolling back after a failed poll failed.", sqle);
		}
	}

	/** Every handler gets the event. */
	@Override
	protected boolean nextHandler(ResultSetEvent event, boolean consumed, boolean prevFailed)
	{
		return true;
	}
}
