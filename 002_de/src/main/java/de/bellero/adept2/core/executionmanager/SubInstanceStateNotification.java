/*
 * Carries the outcome of a sub-instance to the sub-process activity of its parent instance. Each
 * of the four callbacks gets the parent session, the sub-instance ID and the superLWP reference.
 * Finish, suspension and failure also hand over a data container.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.UUID;

/**
 * Notification about the state changes of a sub-instance, given to the sub-process activity of its
 * parent instance.
 */
public interface SubInstanceStateNotification
{
	public void instanceFinished(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer);

	public void instanceSuspended(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer);

	public void instanceResumed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP);

	/**
	 * Besides the data container, a failure carries an error message, an error state and a numeric
	 * error code.
	 */
	public void instanceFailed(SessionToken parentSession, UUID instanceID, EBPInstanceReference superLWP,
			DataContainer dataContainer, String errorMessage, String state, long errorCode);
}
