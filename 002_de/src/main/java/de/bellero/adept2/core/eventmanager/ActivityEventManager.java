package de.bellero.adept2.core.eventmanager;

import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

/**
 * The part of an event manager the activity event handlers use: it terminates the activities waiting for events once
 * their event has been handled.
 */
public interface ActivityEventManager
{
	/**
	 * Finishes the activity of the session context with the output values written to its data context.
	 *
	 * @param context
	 *            the session context of the activity
	 * @throws EventHandlingException
	 *             if the activity cannot be finished
	 */
	public void finishActivity(SimpleSessionContext context) throws EventHandlingException;

	/**
	 * Lets the activity of the session context fail.
	 *
	 * @param context
	 *            the session context of the activity
	 * @param errorMessage
	 *            the message of the failure
	 * @param state
	 *            the (descriptive) error state
	 * @param errorCode
	 *            the error code
	 * @throws EventHandlingException
	 *             if the activity cannot be terminated
	 */
	public void failActivity(SimpleSessionContext context, String errorMessage, String state, long errorCode)
			throws EventHandlingException;
}
