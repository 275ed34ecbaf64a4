package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import java.util.UUID;

/**
 *    Used to indicate that the execution activity is resumed after a failed attempt.
 *    Therefore the ServiceCall notifies ProcessEngine with this flag.
 *
 *    @param ebpInstRef the execution activity to resume
 *    @param sseConn the uuid of the sse connection that is used for notification 
 *    @param newListener the list of possibly new listener to register
 *
 */
public class ActivityExecResumedSseData extends ActivityExecResumedData {
	private static final long	serialVersionUID		= 1L;

	/**
	 * Not marked NotNull, so a resume may carry no SSE connection id.
	 */
	public UUID sseConn;
}
