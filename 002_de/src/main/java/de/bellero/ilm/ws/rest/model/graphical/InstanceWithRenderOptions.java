/*
 * Serializable holder pairing an Instance with RenderOptions: @NotNull makes the instance
 * mandatory, options may be null, and @Valid cascades validation into whichever is set.
 */
package de.bellero.ilm.ws.rest.model.graphical;

import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class InstanceWithRenderOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public Instance instance;
	
	@Valid
	public RenderOptions options;

}
