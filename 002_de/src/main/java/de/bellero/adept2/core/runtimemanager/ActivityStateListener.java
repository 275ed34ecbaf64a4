package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * A service that is told about the state changes of running activities.
 */
@ProxyAllow
public interface ActivityStateListener extends ADEPT2Service
{
	/**
	 * The callbacks through which this service is told about activity state changes.
	 */
	public ActivityStateNotification getActivityStateNotification();
}
