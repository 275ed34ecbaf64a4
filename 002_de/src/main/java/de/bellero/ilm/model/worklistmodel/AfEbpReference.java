/*
 * AfInstanceReference subtype that points to one node of an instance. It holds a required EBPType
 * value, node id and node iteration, optional runtime manager URIs and required execution control
 * properties. Its own Jackson annotation lists AfActivityReference as its subtype, which is
 * resolved through the inherited subClass property.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.ilm.model.common.ExecutionControlProperties;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AfEbpReference")
@XmlSeeAlso(AfActivityReference.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subClass",
		visible = true)
@JsonSubTypes(
	{
			@JsonSubTypes.Type(AfActivityReference.class)
	})
public class AfEbpReference
		extends AfInstanceReference {
	private static final long	serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public EBPType				type;
	
	@NotNull
	@XmlElement(
		required = true)
	public Integer				nodeId;
	
	@NotNull
	@XmlElement(
		required = true)
	public Integer				nodeIteration;
	
	public List<URI>			runtimeManagerUris;
	
	// @Valid carries validation on into the properties object.
	@NotNull
	@XmlElement(
		required = true)
	@Valid
	public ExecutionControlProperties		execControlProps;
}
