package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;

/**
 * A local activity state listener service at which further listeners register per activity.
 */
public interface LocalActivityStateNotifier extends ActivityStateListener
{
	/** @return the URIs to give as activity state listener */
	public URI[] registerActivityStateListener(SessionToken session, EBPInstanceReference activity,
			ActivityStateNotification listener);

	/**
	 * Removes a listener that registerActivityStateListener added for this activity.
	 */
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity,
			ActivityStateNotification listener);
}
