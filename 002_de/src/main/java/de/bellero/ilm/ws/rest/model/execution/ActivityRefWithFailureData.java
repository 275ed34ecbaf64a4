/*
 * Activity reference reporting a failure, with a required error code, an optional message and
 * state, and an optional data container that is validated when present.
 */
package de.bellero.ilm.ws.rest.model.execution;

import de.bellero.ilm.model.datamanagement.WritingDataContainer;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ActivityRefWithFailureData extends ActivityReferenceData {

	private static final long serialVersionUID = 1L;

	@Valid
	public WritingDataContainer dc;

	@NotNull
	public Long errorCode;

	public String errorMsg;

	public String state;
}
