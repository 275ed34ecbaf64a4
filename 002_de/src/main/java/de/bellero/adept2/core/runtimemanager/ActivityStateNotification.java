/*
 * Callbacks for an activity's state changes, each naming the activity and a session ID. Suspension
 * comes with or without a timeout. A resume carries the new listener URIs, and a failure carries
 * the message, state and error code.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;

/**
 * Notification about the state changes of an activity running at a runtime manager.
 */
public interface ActivityStateNotification
{
	public void activityClosed(EBPInstanceReference activity, String sessionID);

	public void activitySuspended(EBPInstanceReference activity, String sessionID);

	public void activitySuspended(EBPInstanceReference activity, String sessionID, long timeout);

	public void activityResumed(EBPInstanceReference activity, String sessionID, URI[] newListener);

	public void activityReset(EBPInstanceReference activity, String sessionID);

	public void activitySignalled(EBPInstanceReference activity, String sessionID, int signal);

	public void activityFailed(EBPInstanceReference activity, String sessionID, String errorMessage, String state,
			long errorCode);
}
