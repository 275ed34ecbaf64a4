/*
 * Declares a proxy-allowed service that hands out the notification that execution messages are
 * dispatched to.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * A service that receives execution messages.
 */
@ProxyAllow
public interface ExecutionMessageListener extends ADEPT2Service
{
	/**
	 * The shown local implementation returns itself here.
	 */
	public ExecutionMessageNotification getExecutionMessageNotification();
}
