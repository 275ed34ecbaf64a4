package de.bellero.ilm.ws.rest.model.execution;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Instance creation data with an SSE connection ID for the SSE interface.
 */
public class InstanceCreationSseData extends InstanceCreationData {

	private static final long serialVersionUID = 1L;

	/**
	 * Required, unlike the connection in the resumption variant.
	 */
	@NotNull
	public UUID sseConn;
}
