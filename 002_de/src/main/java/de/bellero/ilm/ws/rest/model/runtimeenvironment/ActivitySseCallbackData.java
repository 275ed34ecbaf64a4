package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Holds the callback for a provided SSE connection
 * @param sseConn
 *            the uuid of the sse connection that is used for notification
 * 
 */
public class ActivitySseCallbackData extends ActivityCallbackData {

	private static final long serialVersionUID = 1L;

	/**
	 * Required, because an SSE callback must name the connection used for notification.
	 */
	@NotNull
	public UUID sseConn;
}
