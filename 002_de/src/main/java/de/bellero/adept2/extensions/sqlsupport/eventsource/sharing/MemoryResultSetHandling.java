package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetEventImpl;
import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetImpl;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MemoryResultSetEvent;

import java.io.Serializable;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes the rows a shared database source polled for one key to each sharing source of the key, as a memory result set
 * event of the sharing source limited to its maximum number of rows. The result is whether a handler consumed an
 * event; the failure of a critical handler is thrown after all sources have been served.
 */
class MemoryResultSetHandling implements Callable<Boolean>
{
	private final List<Serializable> sourceKeys;

	private final MemoryResultSetImpl rows;

	private final Collection<SharingDBActEventSource> sources;

	private final Map<String, Integer> maxResults;

	private final URI[] eventManagerURIs;

	private final String sharedEventType;

	private final String sharedSourceType;

	private final String sharedSourceID;

	private final String hierSrcName;

	private final String statement;

	private final Logger logger;

	/**
	 * @param sourceKeys
	 *            the key values of the rows
	 * @param rows
	 *            the rows
	 * @param sources
	 *            the sharing sources of the key
	 * @param maxResults
	 *            the maximum numbers of rows by the IDs of the sharing sources (absent: all)
	 * @param eventManagerURIs
	 *            the URIs of the event manager
	 * @param sharedEventType
	 *            the event type of the shared source
	 * @param sharedSourceType
	 *            the type of the shared source
	 * @param sharedSourceID
	 *            the ID of the shared source
	 * @param hierSrcName
	 *            the name of the shared source for messages
	 * @param statement
	 *            the polling statement for messages
	 * @param logger
	 *            the logger
	 */
	MemoryResultSetHandling(List<Serializable> sourceKeys, MemoryResultSetImpl rows,
			Collection<SharingDBActEventSource> sources, Map<String, Integer> maxResults, URI[] eventManagerURIs,
			String sharedEventType, String sharedSourceType, String sharedSourceID, String hierSrcName,
			String statement, Logger logger)
	{
		this.sourceKeys = sourceKeys;
		this.rows = rows;
		this.sources = new ArrayList<>(sources);
		this.maxResults = maxResults;
		this.eventManagerURIs = eventManagerURIs;
		this.sharedEventType = sharedEventType;
		this.sharedSourceType = sharedSourceType;
		this.sharedSourceID = sharedSourceID;
		this.hierSrcName = hierSrcName;
		this.statement = statement;
		this.logger = logger;
	}

	@Override
	public Boolean call() throws EventHandlingException, SQLException
	{
		boolean consumed = false;
		EventHandlingException critical = null;
		for (SharingDBActEventSource source : sources)
		{
			if (Thread.currentThread().isInterrupted())
				break;
			Integer max = maxResults.get(source.getID());
			int limit = null == max ? -1 : max.intValue();
			ResultSet rs = rows.createResultSet(limit);
			int count = limit < 0 ? rows.getRowCount() : Math.min(limit, rows.getRowCount());
			MemoryResultSetEvent event = new MemoryResultSetEventImpl(eventManagerURIs, source.getEventType(),
					source.getType(), source.getID(), rs, count);
			if (logger.isLoggable(Level.FINEST))
			{
				String msg = "Passing %d row(s) for keys %s polled by '%s' (%s/%s/%s) with '%s' to '%s'.";
				logger.finest(String.format(msg, count, sourceKeys, hierSrcName, sharedEventType, sharedSourceType,
						sharedSourceID, statement, source.getHierarchicalSourceName()));
			}
			try
			{
				consumed |= source.handleSharedEvent(event);
			}
			catch (EventHandlingException ehe)
			{
				if (null == critical)
					critical = ehe;
				else
					critical.addSuppressed(ehe);
			}
		}
		if (null != critical)
			throw critical;
		return Boolean.valueOf(consumed);
	}
}
