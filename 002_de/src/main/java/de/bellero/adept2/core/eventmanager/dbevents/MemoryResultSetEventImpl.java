package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.sql.ResultSet;

/**
 * Implementation of a {@linkplain MemoryResultSetEvent}: the rows polled for a source, held in memory.
 */
public class MemoryResultSetEventImpl extends AbstractEvent implements MemoryResultSetEvent
{
	/** The rows. */
	protected final ResultSet resultSet;

	/** The number of rows. */
	protected final int rowCount;

	/**
	 * Creates the event.
	 *
	 * @param managerURI
	 *            the URIs of the event manager
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the type of the source
	 * @param sourceID
	 *            the ID of the source
	 * @param resultSet
	 *            the (scrollable) rows
	 * @param rowCount
	 *            the number of rows
	 */
	public MemoryResultSetEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID,
			ResultSet resultSet, int rowCount)
	{
		super(managerURI, eventType, sourceType, sourceID);
		this.resultSet = ArgChecks.notNull(resultSet, "resultSet");
		this.rowCount = rowCount;
	}

	@Override
	public ResultSet getResultSet()
	{
		return resultSet;
	}

	@Override
	public int getRowCount()
	{
		return rowCount;
	}
}
