package de.bellero.adept2.model.events;

import java.net.URI;

/**
 * An event that occurred at an event source of an event manager. An event is identified by the triple of event type,
 * source type and source ID of its source and by its own ID.
 */
public interface Event
{
	/** @return the ID of this event, unique within the event manager that created it */
	public long getID();

	/** @return the type of the event that occurred (the event type ID the source is configured for) */
	public String getEventType();

	/** @return the type of the source that created this event */
	public String getSourceType();

	/** @return the ID of the source that created this event */
	public String getSourceID();

	/** @return the URIs of the event manager the source of this event belongs to */
	public URI[] getEventManager();
}
