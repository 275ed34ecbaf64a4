package de.bellero.adept2.model.events.handler;

import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;

/**
 * A handler of the events of an event type. The event sources of the event type pass each of their events to their
 * handlers one after another, together with the information whether a former handler has consumed the event.
 */
public interface EventHandler
{
	/** @return the ID (plugin instance name) of this handler */
	public String getID();

	/**
	 * @return whether a failure of this handler is critical and aborts the handling of the current event by further
	 *         handlers
	 */
	public boolean isCritical();

	/**
	 * @return whether this handler consumes each event it handles successfully, so further handlers see the event as
	 *         consumed
	 */
	public boolean isConsuming();

	/**
	 * @return whether this handler may handle several events concurrently; if not, the sources pass events to it one at
	 *         a time
	 */
	public boolean isConcurrent();

	/**
	 * Handles the event.
	 *
	 * @param event
	 *            the event
	 * @param consumed
	 *            whether a former handler has consumed the event
	 * @return whether the event is consumed after this handler (at least the given value if the handler does not
	 *         reset it)
	 * @throws EventHandlingException
	 *             if handling the event failed
	 */
	public boolean handleEvent(Event event, boolean consumed) throws EventHandlingException;
}
