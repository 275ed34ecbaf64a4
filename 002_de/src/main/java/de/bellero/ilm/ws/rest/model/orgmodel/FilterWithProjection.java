package de.bellero.ilm.ws.rest.model.orgmodel;

import de.bellero.ilm.model.filter.Filter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Request body combining a required filter with an optional list of attribute names to return.
 */
public class FilterWithProjection implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public Filter filter;
	
	/**
	 * The list itself may be null, but each element present must contain non-whitespace text.
	 */
	public List<@NotBlank String> attributeNames;

}
