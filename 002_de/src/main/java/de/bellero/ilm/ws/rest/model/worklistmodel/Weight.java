/*
 * Serializable pairing of a required UUID id with an optional integer weight.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class Weight implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public UUID id;
	public Integer weight;

}
