/*
 * Abstract polymorphic base for activity references. Each instance records its own simple class
 * name in subClass, and Jackson reads that name back to choose GroupReference or
 * AfInstanceReference. The subclasses of AfInstanceReference are reached through that class's own
 * subtype list.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ActivityReference")
@XmlSeeAlso(
	{
			AfInstanceReference.class,
			GroupReference.class
	})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subClass",
		visible = true)
@JsonSubTypes(
	{
			@JsonSubTypes.Type(AfInstanceReference.class),
			@JsonSubTypes.Type(GroupReference.class)
	})
public abstract class ActivityReference
		implements Serializable {
	private static final long					serialVersionUID	= 1L;
	
	// Set during construction from the runtime class, so a GroupReference carries
	// "GroupReference". With EXISTING_PROPERTY, Jackson uses this field instead of adding its own
	// type id, and visible=true keeps the value on the deserialized object.
	@NotBlank
	@XmlElement(
		required = true)
	public String								subClass			= this.getClass().getSimpleName();
	
	@NotNull
	@XmlElement(
		required = true)
	public ActivityReferenceType				refType;
	
	@XmlElementWrapper(
		nillable = true)
	public Map<@NotBlank String, String>		userAttributes;
}
