/*
 * Serializable holder pairing a Template with RenderOptions: @NotNull makes the template
 * mandatory, options may be null, and @Valid cascades validation into whichever is set.
 */
package de.bellero.ilm.ws.rest.model.graphical;

import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Template;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class TemplateWithRenderOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public Template template;
	
	@Valid
	public RenderOptions options;

}
