package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import javax.validation.constraints.NotNull;

/**
 * Used to indicate that the execution activity is suspended.
 * Therefore the ServiceCall notifies ProcessEngine with this flag.
 *
 * @param sessionId
 *            the session of the current engine server interaction
 * @param ebpInstRef
 *            the execution activity to suspend
 * @param timeout
 *            the time a notification message will wait before expiring
 * 
 */
public class ActivityExecSuspendedData extends ActivityExecData {

	private static final long serialVersionUID = 1L;

	/**
	 * Required, but no range is enforced, so zero or negative values pass validation.
	 */
	@NotNull
	public Long timeout;
}
