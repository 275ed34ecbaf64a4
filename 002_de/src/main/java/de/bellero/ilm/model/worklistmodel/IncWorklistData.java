/*
 * Abstract generic base for incremental worklist data, typed by its item class T. Each instance
 * stores its simple class name in subClass, and Jackson uses that name to choose
 * IncAdminWorklistData, IncClientWorklistData or InitialIncWorklistData. JAXB learns those
 * subtypes through XmlSeeAlso. Subclasses keep their items in their own field and expose it
 * through the abstract accessors.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IncWorklistData")
@XmlSeeAlso(
	{
			IncAdminWorklistData.class,
			IncClientWorklistData.class,
			InitialIncWorklistData.class
	})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subClass",
		visible = true)
@JsonSubTypes(
	{
			@JsonSubTypes.Type(IncAdminWorklistData.class),
			@JsonSubTypes.Type(IncClientWorklistData.class),
			@JsonSubTypes.Type(InitialIncWorklistData.class)
	})
public abstract class IncWorklistData<T extends WorklistItem>
		implements Serializable {
	private static final long	serialVersionUID	= 1L;
	
	// Initialized from the runtime class, for example "IncClientWorklistData". With visible=true,
	// Jackson also sets this field from the incoming type id.
	@NotBlank
	@XmlElement(
		required = true)
	public String				subClass			= this.getClass().getSimpleName();
	
	public UUID					incWlId;
	
	@NotNull
	@XmlElement(
		required = true)
	public Long					remAliveTime;
	
	@NotNull
	@XmlElement(
		required = true)
	public Boolean				dropped;
	
	
	// Hidden from JAXB and Jackson, so the items are written once, through each subclass's
	// itemsFlat field, and not again as an extra itemsFlatAbstract property.
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();
	
	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> itemsFlat);
}
