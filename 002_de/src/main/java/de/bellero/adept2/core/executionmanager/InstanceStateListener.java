package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * A service that is told about the state changes of process instances.
 */
@ProxyAllow
public interface InstanceStateListener extends ADEPT2Service
{
	/** @return the notification interface of the listener */
	public InstanceStateNotification getInstanceStateNotification();
}
