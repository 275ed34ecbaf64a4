package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import javax.validation.constraints.NotNull;

/**
 *    Used to signal an attached activity.
 *       
 *    @param ebpInstRef the activity that is allowed to continue
 *    @param sessionId the session of the current engine server interaction
 *    @param signal custom signalling possibility for a ServiceProvider
 *  
 *
 */
public class ActivityExecSignalledData extends ActivityExecData
{

	private static final long	serialVersionUID		= 1L;	

	/**
	 * The signal value is required, but any integer is accepted since no range is enforced.
	 */
	@NotNull
	public Integer    signal;
}
