package de.bellero.ilm.ws.rest.model.execution;

import java.util.UUID;

/**
 * Instance resumption data with an SSE connection ID for the SSE interface.
 */
public class InstanceResumedSseData extends InstanceResumedData {

	private static final long serialVersionUID = 1L;

	/**
	 * Optional for resumption.
	 */
	public UUID sseConn;
}
