package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.model.events.Event;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The base of the events: keeps the identification of the event and its source.
 */
public abstract class AbstractEvent implements Event
{
	/** The last ID given to an event in this JVM. */
	private static final AtomicLong LAST_ID = new AtomicLong();

	/** The ID of this event. */
	protected final long id;

	/** The URIs of the event manager. */
	protected final URI[] eventManager;

	/** The event type. */
	protected final String eventType;

	/** The type of the source of the event. */
	protected final String sourceType;

	/** The ID of the source of the event. */
	protected final String sourceID;

	/**
	 * Creates the event with a new ID.
	 *
	 * @param managerURI
	 *            the URIs of the event manager
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the type of the source creating the event
	 * @param sourceID
	 *            the ID of the source creating the event
	 */
	protected AbstractEvent(URI[] managerURI, String eventType, String sourceType, String sourceID)
	{
		// IDs start at 1 and rise by one per event. They are unique only within this JVM, not
		// across servers or restarts.
		this.id = LAST_ID.incrementAndGet();
		// The array is copied so later changes to the caller's array leave the event unchanged.
		// Null becomes an empty array, so getEventManager never returns null.
		this.eventManager = null == managerURI ? new URI[0] : managerURI.clone();
		this.eventType = eventType;
		this.sourceType = sourceType;
		this.sourceID = sourceID;
	}

	@Override
	public long getID()
	{
		return id;
	}

	@Override
	public String getEventType()
	{
		return eventType;
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getSourceID()
	{
		return sourceID;
	}

	@Override
	public URI[] getEventManager()
	{
		// A copy is returned, so callers cannot change the URIs of the event.
		return eventManager.clone();
	}

	@Override
	public String toString()
	{
		return String.format("%s[%s/%s/%s/%d, manager %s]", getClass().getSimpleName(), eventType, sourceType, sourceID,
				id, Arrays.toString(eventManager));
	}
}
