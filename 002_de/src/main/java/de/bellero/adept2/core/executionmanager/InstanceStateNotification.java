package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.UUID;

/**
 * Notification about the state changes of a process instance.
 */
public interface InstanceStateNotification
{
	/**
	 * The instance finished. The container carries its data.
	 */
	public void instanceFinished(UUID instanceID, DataContainer dataContainer);

	public void instanceSuspended(UUID instanceID);

	/**
	 * newListener holds the state listener URIs given when the instance was resumed.
	 */
	public void instanceResumed(UUID instanceID, URI[] newListener);

	/**
	 * The data container, error message, state and code describe how the instance failed.
	 */
	public void instanceFailed(UUID instanceID, DataContainer dataContainer, String errorMessage, String state,
			long errorCode);

	/** An activity of the instance will be started automatically after the termination time. */
	public void autoStartPending(EBPInstanceReference activity, long terminationTime, QualifiedAgent agent,
			URI[] runtimeManager, boolean rtmResolved);
}
