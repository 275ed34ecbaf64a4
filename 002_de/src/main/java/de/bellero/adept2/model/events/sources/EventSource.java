package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;

import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

/**
 * A source of events of one event type, identified by the triple of event type, source type and source ID. The event
 * manager runs a source ({@link #run()}) every {@link #getPollTime()} milliseconds from {@link #getStartTime()} on;
 * the source passes its events to its handlers.
 *
 * @param <E>
 *            the type of the events of the source
 */
public interface EventSource<E extends Event> extends Runnable
{
	/** @return the ID of this source */
	public String getID();

	/** @return the type of this source */
	public String getType();

	/** @return the event type of the events of this source */
	public String getEventType();

	/** @return the name of the source as "eventType/sourceType/sourceID" for messages */
	public String getHierarchicalSourceName();

	/**
	 * Sets the event type the events of this source belong to; called by the event manager before the source is
	 * configured.
	 */
	public void setEventType(String eventType);

	/**
	 * Completes the configuration of the source and sets its ID.
	 *
	 * @param conf
	 *            the configuration completing the one the source was created with (may be empty)
	 * @param id
	 *            the ID of the source
	 * @throws ConfigurationException
	 *             if the (completed) configuration is invalid
	 */
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException;

	/** @return the handlers the events of this source are passed to, in this order */
	public Collection<EventHandler> getEventHandler();

	/** Sets the handlers the events of this source are passed to, in the order of the collection. */
	public void setEventHandler(Collection<? extends EventHandler> handlers);

	/** @return the time span between two polls in milliseconds */
	public long getPollTime();

	/**
	 * @return the time (milliseconds since the epoch) of the first poll; a time in the past (or a negative one) starts
	 *         polling at once
	 */
	public long getStartTime();

	/** Prepares the source before its first poll. */
	public void init();

	/** Stops the source: a running poll is interrupted and no more events are passed on. */
	public void terminate();
}
