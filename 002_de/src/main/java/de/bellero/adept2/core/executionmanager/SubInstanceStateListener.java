package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * A service that is told about the state changes of sub-instances.
 */
@ProxyAllow
public interface SubInstanceStateListener extends ADEPT2Service
{
	/**
	 * The interface through which sub-instances report their state changes.
	 */
	public SubInstanceStateNotification getSubInstanceStateNotification();
}
