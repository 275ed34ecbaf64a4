/*
 * Polls a database with one SQL statement on behalf of every registered sharing source, groups the
 * returned rows by key and hands each group to the sources registered under that key.
 * parseConfiguration parses the statement and records the key column types. Each source is added
 * under the list from getSourceKeys, and its max-results value is stored by ID. run snapshots
 * sources and limits under the read lock, pages the sources' data contexts into prepared
 * statements and builds one MemoryResultSetImpl per key tuple. It submits a
 * MemoryResultSetHandling per matching key to the handler executor, closes the connection, then
 * waits for every submitted handler.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.AbstractSharedEventSource;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetImpl;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.sources.MemoryResultSetSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Shared source whose participants are SharingDBActEventSource instances; a source may join only
 * if its parsed configuration equals this source's configuration.
 */
public class SharedDBEventSource extends AbstractSharedEventSource<MemoryResultSetEvent, SharingDBActEventSource>
		implements MemoryResultSetSource
{
	/**
	 * Text passed to LoggerTools when run catches a VirtualMachineError.
	 */
	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in SharedDBEventSource, polling will continue.";

	public static final String SOURCE_TYPE = "SharedDBSource";

	/**
	 * Null until parseConfiguration runs, which getPollTime and getStartTime guard against; each
	 * joining source's configuration is compared against it with equals.
	 */
	protected SourceConfiguration dsConf;

	protected PollingSQL parsedSQL;

	/**
	 * One type per key column parameter, in the order parsedSQL returns them; run uses these to
	 * read the leading result-set columns as the grouping key.
	 */
	protected AdeptDataType[] keyColumnTypes;

	/**
	 * Maps a sharing source ID to its max-results setting; run copies it under the read lock so
	 * handlers see a stable snapshot.
	 */
	protected final Map<String,Integer> maxResults = new HashMap<String,Integer>();

	public SharedDBEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry)
	{
		// The super constructor receives the participant class, the event type name and
		// SOURCE_TYPE used to describe this source.
		super(conf, eventManager, registry, SharingDBActEventSource.class, "DBMemoryResultSetEvent", SOURCE_TYPE);
	}

	@Override
	protected void parseConfiguration(Configuration conf) throws ConfigurationException
	{
		// A ConfigurationException from reading the configuration propagates unchanged; only parse
		// failures are wrapped below.
		dsConf = new SourceConfiguration(conf);

		try {
			parsedSQL = new PollingSQLParser(dsConf.getStatement()).parse();
		}
		catch (ParseException pe) {
			String msg = "Cannot parse SQL statement of configuration of shared DB event source: '%s'.";
			msg = String.format(msg, getHierarchicalSourceName());
			throw new ConfigurationException(msg, pe);
		}

		List<ParameterRef> allKeyColumns = parsedSQL.getAllKeyColumnParamRefs();

		// Sized to the key column count, so a statement without key columns yields an empty array
		// and every row gets the same empty key.
		keyColumnTypes = new AdeptDataType[allKeyColumns.size()];

		for (int i = 0; i < allKeyColumns.size(); i++) {
			ParameterRef keyColumn = allKeyColumns.get(i);
			keyColumnTypes[i] = keyColumn.getDataType();
		}
	}

	@Override
	public long getPollTime()
	{
		// 0 is reported while no configuration has been parsed.
		long ret = 0;
		if (dsConf != null)
			ret = dsConf.getPollTime();
		return ret;
	}

	@Override
	public long getStartTime()
	{
		// -1 is reported while no configuration has been parsed.
		long ret = -1;
		if (dsConf != null)
			ret = dsConf.getStartTime();
		return ret;
	}

	@Override
	public void run()
	{
		Connection con = null;

		Map<List<Serializable>, Collection<SharingDBActEventSource>> srcCopy;
		Map<String,Integer> maxResultsCopy;

		sourceLock.readLock().lock();
		try {
			// Keys and value lists are copied so sources added or removed during this poll do not
			// change what is queried or notified.
			srcCopy = new HashMap<List<Serializable>, Collection<SharingDBActEventSource>>(sources.size());
			for (Entry<List<Serializable>, List<SharingDBActEventSource>> entry : sources.entrySet()) {
				srcCopy.put(Collections.unmodifiableList(entry.getKey()),
						Collections.unmodifiableList(new ArrayList<SharingDBActEventSource>(entry.getValue())));
			}
			srcCopy = Collections.unmodifiableMap(srcCopy);

			maxResultsCopy = Collections.unmodifiableMap(new HashMap<String,Integer>(maxResults));
		}
		finally {
			sourceLock.readLock().unlock();
		}

		int sourceAmount = srcCopy.size();

		// With no registered sources, no connection is opened and no query runs.
		if (sourceAmount <= 0)
			return;

		String hierSrcName = getHierarchicalSourceName();

		long now = System.currentTimeMillis();
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Polling event '%s' at %,d.";
			logger.finer(String.format(msg, hierSrcName, now));
		}

		PollingStatementBuilder builder = null;
		PreparedStatement currStmt = null;
		ResultSet rs = null;

		String stmtString = dsConf.getStatement();

		try {
			int length;
			int params;
			int inParams;
			// A named data source supplies its own statement-length and parameter limits;
			// otherwise a plain JDBC connection is opened and the limits come from the
			// configuration.
			if (dsConf.getDataSource() != null) {
				ExtendedConnection eCon = eventManager.getConnection(dsConf.getDataSource(), true);
				con = eCon;
				length = eCon.getMaxStatementLength();
				params = eCon.getMaxParameterCount();
				inParams = eCon.getMaxInOperatorParameterCount();
			}
			else {
				con = eventManager.getConnection(dsConf.getJdbcDriver(), dsConf.getJdbcConnectionURL(),
						dsConf.getJdbcUserName(), dsConf.getJdbcPassword());
				// Polling only reads, so the direct JDBC connection is marked read-only.
				con.setReadOnly(true);
				length = dsConf.getMaxStatementLength();
				params = dsConf.getMaxParameterCount();
				inParams = dsConf.getMaxInOperatorParameterCount();
			}

			builder = new PollingStatementBuilder(parsedSQL, con, length, params, inParams, logger);

			// One data context per registered source; a key shared by several sources contributes
			// each of their contexts.
			List<DataContext> data = new ArrayList<DataContext>(sourceAmount);

			for (Collection<SharingDBActEventSource> srcColl : srcCopy.values())
				for (SharingSource<?> source : srcColl)
					data.add(source.getDataContext());


			String[] labels = null;
			AdeptDataType[] types = null;

			//Storing all events concurrently to handle them such thereafter
			Collection<Pair<Future<Boolean>,Event>> futures = new ArrayList<Pair<Future<Boolean>,Event>>(sourceAmount);

			//Paging while executing the statement
			for (int i = 0; i < Math.ceil((double) data.size() / (double) builder.getMaxEvents()); i++) {
				//lower <= x < upper will do
				int lower = i * builder.getMaxEvents();
				// Example: 250 contexts with getMaxEvents() of 100 give three pages, [0,100),
				// [100,200) and [200,250).
				int upper = Math.min((i + 1) * builder.getMaxEvents(), data.size());

				// Rebuilt per page, so rows of one key tuple found on different pages go to
				// separate handlers.
				Map<List<Serializable>, MemoryResultSetImpl> events = new HashMap<List<Serializable>, MemoryResultSetImpl>(
						upper - lower);

				currStmt = builder.prepareStatement(data.subList(lower, upper));

				rs = currStmt.executeQuery();

				ResultSetMetaData metaData = rs.getMetaData();
				final int size = metaData.getColumnCount();
				// Column labels and types are taken from the first page's metadata only and reused
				// for every later page.
				if (labels == null) {
					labels = new String[size];
					types = new AdeptDataType[size];
					for (int x = 0; x < size; ++x) {
						labels[x] = metaData.getColumnLabel(x + 1);
						try {
							// An unconvertible column type becomes an SQLException, which ends
							// this poll through the SQLException handler below.
							types[x] = DatabaseComponentHelpers.typeCodeToAdeptDataType(metaData.getColumnType(x + 1));
						}
						catch (IllegalArgumentException iae) {
							String msg = "The column '%s' of result set for statement '%s' is of type '%s' which cannot be converted to an ADEPT data type. This is requried. Please check the SQL statement and or the columns.";
							msg = String.format(msg, labels[x], stmtString, metaData.getColumnType(x + 1));
							throw new SQLException(msg);
						}
					}
				}

				while (rs.next()) {
					// The key is read from the first keyColumnTypes.length columns, so the
					// statement must list the key columns first and in key order.
					List<Serializable> sourceKeys = getValues(rs, keyColumnTypes);

					MemoryResultSetImpl current;
					// Rows with equal key lists accumulate in one result set; List equality
					// compares element by element with equals.
					if (events.containsKey(sourceKeys))
						current = events.get(sourceKeys);
					else {
						current = new MemoryResultSetImpl(labels, types);
						events.put(sourceKeys, current);
					}

					// The stored row contains every column, the key columns included.
					current.addValues(getValues(rs, types));
				}

				// Closed before handing results out, since the in-memory result sets hold all
				// needed data.
				rs.close(); // Free resources

				URI[] uris = eventManager.getURIs();
				Event event = null;

				for (Entry<List<Serializable>, MemoryResultSetImpl> entry : events.entrySet()) {
					List<Serializable> sourceKeys = Collections.unmodifiableList(entry.getKey());
					// Only keys present in the snapshot are handled; rows whose key matches no
					// registered source are dropped.
					if (srcCopy.containsKey(sourceKeys)) {
						// Each handler receives this key's sources, the max-results snapshot and
						// the current URIs, and runs on the event manager's executor.
						Callable<Boolean> conc = new MemoryResultSetHandling(sourceKeys, entry.getValue(),
								srcCopy.get(sourceKeys), maxResultsCopy, uris, getEventType(), getType(), getID(),
								hierSrcName, stmtString, logger);

						@SuppressWarnings("boxing")
						Future<Boolean> future = eventManager.getHandlerExecutorService().submit(conc);
						futures.add(new Pair<Future<Boolean>,Event>(future, event));
					}
				}
			}

			builder.close();
			builder = null; // Also prevents the builder from being closed in finally block

			// The connection is released before waiting so it is not held while handlers run.
			con.close(); // All source data is loaded


			// Futures are awaited in submission order; a failing handler is logged and the
			// remaining ones are still awaited.
			for (Pair<Future<Boolean>,Event> futurePair : futures) {
				Event event = futurePair.getSecond();
				try {
					// The handler's Boolean result is ignored; only completion or its exception
					// matters here.
					futurePair.getFirst().get(); // Blocks until handling is done

					String msg = "Handled event '%s/%s' at %,d.";
					logger.finer(String.format(msg, hierSrcName, (event != null ? event.getID() : null), now));
				}
				catch (ExecutionException ee) {
					// An EventHandlingException cause is logged with that cause; any other failure
					// is logged with the wrapping ExecutionException.
					if (ee.getCause() instanceof EventHandlingException) {
						String msg = "Handling the event '%s/%s' for select statement '%s' concurrently failed. Polling will continue.";
						msg = String
								.format(msg, hierSrcName, (event != null ? event.getID() : null), stmtString);
						logger.log(Level.INFO, msg, ee.getCause());
					}
					else {
						String msg = "An unknown exception occurred when handling the event '%s/%s' for select statement '%s' concurrently. Polling will continue.";
						msg = String
								.format(msg, hierSrcName, (event != null ? event.getID() : null), stmtString);
						logger.log(Level.INFO, msg, ee);
					}
				}
				catch (InterruptedException ie) {
					// Only the wait for the current handler is abandoned; the loop goes on to the
					// next future.
					String msg = "Interrupted while waiting for the event '%s/%s' for select statement '%s'. Aborting waiting for current event handler.";
					msg = String.format(msg, hierSrcName, (event != null ? event.getID() : null), stmtString);
					logger.log(Level.WARNING, msg, ie);
				}
			}
		}
		catch (ServiceNotKnownException snke) {
			String msg = "Retrieving the connection to the configured data source for event source '%s' having select statement '%s' failed. Polling will continue.";
			msg = String.format(msg, hierSrcName, stmtString);
			logger.log(Level.INFO, msg, snke);
			return;
		}
		catch (ConfigurationException ce) {
			String msg = "Retrieving the connection to the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
			msg = String.format(msg, hierSrcName, stmtString);
			logger.log(Level.WARNING, msg, ce);
			return;
		}
		catch (SQLException sqle) {
			String msg = "Accessing the database for select statement '%s' for event source '%s' failed. Polling will continue.";
			msg = String.format(msg, stmtString, hierSrcName);
			logger.log(Level.INFO, msg, sqle);
			return;
		}
		catch (URISyntaxException urise) {
			String msg = "Converting a string from the result set of select statement '%s' for event source '%s' to URI failed. Polling will continue.";
			msg = String.format(msg, stmtString, hierSrcName);
			logger.log(Level.INFO, msg, urise);
			return;
		}
		catch (InvalidDataTypeException idte) {
			String msg = "Retrieving the value of a required parameter for polling the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
			msg = String.format(msg, hierSrcName, stmtString);
			logger.log(Level.SEVERE, msg, idte);
			return;
		}
		catch (NoSuchParameterException nspe) {
			String msg = "Retrieving the value of a required parameter for polling the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
			msg = String.format(msg, hierSrcName, stmtString);
			logger.log(Level.SEVERE, msg, nspe);
			return;
		}
		catch (RuntimeException re) {
			String msg = "An unexpected runtime exception occurred when polling for and/or handling event source '%s/%s/%s' having select statement '%s'. Polling will continue.";
			msg = String.format(msg, getEventType(), getType(), getID(), stmtString);
			logger.log(Level.SEVERE, msg, re);
			return;
		}
		catch (VirtualMachineError vme) {
			// Log safely, no further action is taken
			LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
			return;
		}
		catch (Error er) {
			String msg = "An unexpected error occurred when polling for and/or handling event source '%s/%s/%s' having select statement '%s'. Polling will continue.";
			msg = String.format(msg, getEventType(), getType(), getID(), stmtString);
			logger.log(Level.SEVERE, msg, er);
			return;
		}
		finally {
			// The builder is non-null here only when the poll failed before it was closed in the
			// try block.
			if (builder != null) {
				try {
					builder.close();
				}
				catch (SQLException e) {
					// ignored, closing quietly
				}
			}
			// Closes whatever connection, last statement and result set are still open.
			JDBCTools.closeQuietly(con, currStmt, rs);
		}
	}

	@Override
	public boolean supportsSharingSource(SharingSource<?> source)
	{
		// Requires both the inherited check and a configuration equal to dsConf.
		return super.supportsSharingSource(source) && (null != checkSupportAndGetMaxResults(source));
	}

	/**
	 * Returns the source's max-results value when its configuration equals dsConf, and null when
	 * it does not match, is not a SharingDBActEventSource or has an unreadable configuration.
	 */
	protected Integer checkSupportAndGetMaxResults(SharingSource<?> source)
	{
		Integer ret = null;
		if (source instanceof SharingDBActEventSource) {
			Configuration conf = ((SharingDBActEventSource) source).getConfiguration();
			try {
				SourceConfiguration sourceConfiguration = new SourceConfiguration(conf);
				// SourceConfiguration equality defines which sources can share one poll.
				if (sourceConfiguration.equals(dsConf))
					ret = sourceConfiguration.getMaxResults();
			}
			catch (ConfigurationException ce) {
				String msg = "Cannot determine support of SharedDBEventSource '%s' for SharingDBActEventSource '%s' due to problems with its configuration. Assuming it to be incompatible.";
				msg = String.format(msg, getHierarchicalSourceName(), source.getHierarchicalSourceName());
				logger.log(Level.FINE, msg, ce);
			}
		}
		return ret;
	}

	@Override
	protected boolean addedSharingSourceLocked(List<Serializable> sourceKeys, SharingDBActEventSource source)
	{
		boolean ret;

		// The configuration is checked again on insertion, and false is returned when it does not
		// match.
		Integer current = checkSupportAndGetMaxResults(source);
		if (null != current) {
			maxResults.put(source.getID(), current);
			ret = true;
		}
		else
			ret = false;

		return ret;
	}

	@Override
	protected void removingSharingSourceLocked(List<Serializable> sourceKeys, SharingSource<?> source)
	{
		// Removal is by source ID, so an ID that was never stored changes nothing.
		maxResults.remove(source.getID());
	}

	@Override
	protected List<Serializable> getSourceKeys(SharingDBActEventSource source)
			throws InvalidDataTypeException, NoSuchParameterException
	{
		// Builds the registration key from the source's data context in the same order as
		// keyColumnTypes, so it can equal the lists getValues reads from the key columns.
		DataContext context = source.getDataContext();
		List<ParameterRef> keyColumns = parsedSQL.getAllKeyColumnParamRefs();
		List<Serializable> ret = new ArrayList<Serializable>(keyColumns.size());

		for (ParameterRef param : keyColumns) {

			String paramName = param.getName();

			// A null key parameter raises IllegalArgumentException rather than producing a null
			// list element.
			if (context.isNull(paramName)) {
				String msg = "The value of the parameter '%s' of type '%s' is used as a key and therefore must not be null!";
				throw new IllegalArgumentException(String.format(msg, paramName, param.getDataType()));
			}

			Serializable value;
			switch (param.getDataType()) {
			case INTEGER:
				value = context.retrieveIntegerParameterValue(paramName);
				break;
			case FLOAT:
				value = context.retrieveFloatParameterValue(paramName);
				break;
			case STRING:
				value = context.retrieveStringParameterValue(paramName);
				break;
			case BOOLEAN:
				value = context.retrieveBooleanParameterValue(paramName);
				break;
			case DATE:
				value = context.retrieveDateParameterValue(paramName);
				break;
			case URI:
				value = context.retrieveURIParameterValue(paramName);
				break;
			case USERDEFINED:
				value = context.retrieveUDTParameterValue(paramName);
				break;
			default:
				throw new AssertionError(param.getDataType() + " not supported/implemented");
			}

			ret.add(value);
		}

		return Collections.unmodifiableList(ret);
	}

	/**
	 * Reads columns 1 to types.length of the current row, converting each by its ADEPT type.
	 */
	protected List<Serializable> getValues(ResultSet rs, AdeptDataType[] types) throws SQLException, URISyntaxException
	{
		List<Serializable> ret = new ArrayList<Serializable>(types.length);

		Serializable value;
		for (int i = 0; i < types.length; i++) {
			switch (types[i]) {
			case INTEGER:
				// INTEGER columns are read as Long, so a registration key must hold equal Long
				// values to match.
				value = Long.valueOf(rs.getLong(i + 1));
				break;
			case FLOAT:
				value = Double.valueOf(rs.getDouble(i + 1));
				break;
			case STRING:
				value = rs.getString(i + 1);
				break;
			case BOOLEAN:
				value = Boolean.valueOf(rs.getBoolean(i + 1));
				break;
			case DATE:
				// DATE values are read as Date, Time or Timestamp depending on the column's SQL
				// type, each with a UTC calendar.
				int typeCode = rs.getMetaData().getColumnType(i + 1);
				if (typeCode == Types.DATE) {
					value = rs.getDate(i + 1, JDBCTools.createUTCCalendar());
				}
				else if (typeCode == Types.TIME) {
					value = rs.getTime(i + 1, JDBCTools.createUTCCalendar());
				}
				else {
					value = rs.getTimestamp(i + 1, JDBCTools.createUTCCalendar());
				}
				break;
			case URI:
				value = rs.getString(i + 1);
				// A null string stays null; otherwise a malformed URI throws URISyntaxException,
				// which ends the poll in run.
				if (value != null)
					value = new URI((String) value);
				break;
			case USERDEFINED:
				byte[] valueBytes = rs.getBytes(i + 1);
				// The raw bytes are wrapped with the literal type name "<unknown>".
				value = new ADEPT2UDTValue("<unknown>", valueBytes);
				break;
			default:
				throw new AssertionError(types[i] + " not supported/implemented");
			}

			// Primitive getters return 0 or false for SQL NULL, so wasNull restores null; a NULL
			// integer column yields null, not 0.
			if (rs.wasNull())
				value = null;

			ret.add(value);
		}

		return ret;
	}
}
