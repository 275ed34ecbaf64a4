package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

/**
 * An event source that does not poll on its own but shares the polling of a shared source: the shared source polls
 * for all of its sharing sources at once and passes each of them its events.
 *
 * @param <E>
 *            the type of the events
 */
public interface SharingSource<E extends Event> extends EventSource<E>
{
	/** @return the data context of the activity of this source, giving the values its events are selected by */
	public DataContext getDataContext();

	/**
	 * Passes an event found by the shared source for this source to the handlers of this source.
	 *
	 * @param event
	 *            the event (of this source's event type, source type and ID)
	 * @return whether the event was consumed by a handler
	 * @throws EventHandlingException
	 *             if a critical handler failed
	 */
	public boolean handleSharedEvent(E event) throws EventHandlingException;
}
