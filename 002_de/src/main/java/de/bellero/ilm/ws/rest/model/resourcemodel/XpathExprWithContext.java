package de.bellero.ilm.ws.rest.model.resourcemodel;

import de.bellero.ilm.model.execution.ProcessNodeContext;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * Request body combining an XPath expression with the optional process node context it is
 * evaluated in.
 */
public class XpathExprWithContext implements Serializable {

	/**
	 * Declared explicitly so that compatible changes to the fields do not alter the computed
	 * stream version and break the reading of serialized requests.
	 */
	private static final long serialVersionUID = 1L;

	/** The XPath expression. */
	@NotBlank
	public String xPath;

	/** The process node context, may be null. */
	@Valid
	public ProcessNodeContext processNodeContext;
}
