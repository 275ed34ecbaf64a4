/*
 * Adds to the data-container reference an sp string that may be null but, if set, is not empty.
 */
package de.bellero.ilm.ws.rest.model.execution;

import javax.validation.constraints.Size;

public class ActivityRefWithDcSpData extends ActivityRefWithDcData {

	private static final long serialVersionUID = 1L;

	@Size( min = 1 )
	public String sp;

}
