package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.sql.ResultSet;

/**
 * Implementation of a {@linkplain ResultSetEvent} over an open result set: the handlers read (and may mark) the rows
 * through the result set, its statement and connection while the event is handled.
 */
public class ResultSetEventImpl extends AbstractEvent implements ResultSetEvent
{
	/** The rows. */
	protected final ResultSet resultSet;

	/**
	 * @param managerURI
	 *            the URIs of the event manager
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the type of the source
	 * @param sourceID
	 *            the ID of the source
	 * @param resultSet
	 *            the open (scrollable) result set
	 */
	public ResultSetEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID,
			ResultSet resultSet)
	{
		super(managerURI, eventType, sourceType, sourceID);
		this.resultSet = ArgChecks.notNull(resultSet, "resultSet");
	}

	@Override
	public ResultSet getResultSet()
	{
		return resultSet;
	}
}
