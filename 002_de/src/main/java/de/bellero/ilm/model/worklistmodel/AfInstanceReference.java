/*
 * ActivityReference subtype that identifies an instance through required instance, instance log
 * and base template UUIDs and a required list of execution manager URIs. JSON for AfEbpReference
 * and AfActivityReference is resolved through the subtype list here, chained from
 * ActivityReference.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AfInstanceReference")
@XmlSeeAlso(AfEbpReference.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subClass",
		visible = true)
@JsonSubTypes(
	{
			@JsonSubTypes.Type(AfEbpReference.class)
	})
public class AfInstanceReference
		extends ActivityReference {
	private static final long	serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public UUID					instanceId;
	
	@NotNull
	@XmlElement(
		required = true)
	public UUID					instanceLogId;
	
	@NotNull
	@XmlElement(
		required = true)
	public UUID					baseTemplateId;
	
	// @NotNull only forbids null; an empty URI list still passes validation.
	@NotNull
	@XmlElement(
		required = true)
	public List<URI>			executionManagerUris;
}
