package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.UUID;

/**
 * A local instance state listener service at which further listeners register, for one instance
 * or for all instances.
 */
public interface LocalInstanceStateNotifier extends InstanceStateListener
{
	/** Registers the listener for the instance; @return the URIs to give as state listener */
	public URI[] registerInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener);

	/**
	 * Undoes the per-instance registration. Pass the same instance ID and listener as when
	 * registering.
	 */
	public void unregisterInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener);

	/** Registers the listener for all instances; @return the URIs to give as state listener */
	public URI[] registerInstanceStateListener(SessionToken session, InstanceStateNotification listener);

	/**
	 * Undoes the registration for all instances. Pass the same listener object as when
	 * registering.
	 */
	public void unregisterInstanceStateListener(SessionToken session, InstanceStateNotification listener);
}
