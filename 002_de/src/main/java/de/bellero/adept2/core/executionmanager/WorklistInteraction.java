package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;

/**
 * Sub-service of the execution manager at which the worklist managers register to receive the
 * activities.
 */
public interface WorklistInteraction
{
	/**
	 * Registers the worklist manager so that it is told about the activities.
	 */
	public void addWorklistManager(SessionToken parentSession, WorklistNotification worklistManager);

	/**
	 * Removes a manager registered with addWorklistManager.
	 */
	public void removeWorklistManager(SessionToken session, WorklistNotification worklistManager);
}
