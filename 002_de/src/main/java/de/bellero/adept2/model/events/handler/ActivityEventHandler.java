package de.bellero.adept2.model.events.handler;

import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

/**
 * A handler whose events finish waiting activities: each event source of an activity is registered at the handler
 * together with the session context of the activity; an event of the source writes the output data of the activity
 * and finishes it.
 */
public interface ActivityEventHandler extends EventHandler
{
	/**
	 * Registers the activity waiting for the events of an event source.
	 *
	 * @param sourceID
	 *            the ID of the event source of the activity
	 * @param context
	 *            the session context of the started activity
	 */
	public void init(String sourceID, SimpleSessionContext context);

	/**
	 * Removes the activity of the event source, so its events are no longer handled.
	 *
	 * @param sourceID
	 *            the ID of the event source
	 * @return the session context of the removed activity, {@code null} if none was registered
	 */
	public SimpleSessionContext remove(String sourceID);
}
