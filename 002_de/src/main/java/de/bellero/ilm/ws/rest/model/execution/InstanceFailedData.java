/*
 * Finished state plus a required error code and an optional error message and state.
 */
package de.bellero.ilm.ws.rest.model.execution;

import javax.validation.constraints.NotNull;

public class InstanceFailedData extends InstanceFinishedData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long errorCode;

	public String errorMessage;

	public String state;
}
