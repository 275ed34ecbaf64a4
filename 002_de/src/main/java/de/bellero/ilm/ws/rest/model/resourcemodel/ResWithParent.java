package de.bellero.ilm.ws.rest.model.resourcemodel;

import de.bellero.ilm.model.resourcemodel.Resource;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Request body combining a new resource with the identifier of its parent resource.
 */
public class ResWithParent implements Serializable {

	/**
	 * Declared explicitly so that compatible changes to the fields do not alter the computed
	 * stream version and break deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** The resource to add. */
	@NotNull
	@Valid
	public Resource resource;

	/** The identifier of the parent resource, may be null. */
	public String parent;
}
