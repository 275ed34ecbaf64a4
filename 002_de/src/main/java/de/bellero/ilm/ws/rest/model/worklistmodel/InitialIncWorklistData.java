/*
 * Abstract base for the admin and client REST payloads. It adds a worklist id, agent, revision and
 * free user attributes to the inherited IncWorklistData fields, and the first three of these are
 * required and cascade-validated.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * With EXISTING_PROPERTY, Jackson reads the subClass value to choose the subtype but does not
 * write a separate type id. The serialized value must therefore come from a property the object
 * already exposes, and visible keeps it bound after reading.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = InitialIncAdminWorklistData.class), @JsonSubTypes.Type(value = InitialIncClientWorklistData.class) })
public abstract class InitialIncWorklistData<T extends WorklistItem> extends IncWorklistData<T> {

	private static final long serialVersionUID = 1L;

	@NotNull
	public UUID worklistId;
	@NotNull
	@Valid
	public QualifiedAgent agent;
	@NotNull
	@Valid
	public WorklistRevision revision;
	// Keys must not be blank, while values carry no constraint.
	public Map<@NotBlank String, String> userAttributes;

}
