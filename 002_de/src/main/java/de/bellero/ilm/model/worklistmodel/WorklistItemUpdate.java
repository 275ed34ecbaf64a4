package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.WorklistConstants;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * abstract superclass for representing updates to worklist items
 * 
 * @param <T> the type of worklist item this update carries
 */
@XmlType(name = "WorklistItemUpdate")
@XmlSeeAlso(ClientWorklistItemUpdate.class)
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass",
	visible = true )
@JsonSubTypes(@JsonSubTypes.Type(ClientWorklistItemUpdate.class))
public abstract class WorklistItemUpdate<T extends WorklistItem> implements Serializable {

	/**
	 * Serialized form version for this hierarchy; change it when the shape of an update changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** For technical reasons, every object sent to the client has to have a sub class identifying attribute. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();

	/** the type of update this {@link WorklistItemUpdate} represents */
	@NotNull
	@XmlElement(required = true)
	public WorklistConstants.WorklistItemUpdateType updateType;

	/*
	 * accessors for the item, hidden from JAXB and Jackson
	 */

	@XmlTransient
	@JsonIgnore
	@Valid
	public abstract T getItemAbstract();

	/**
	 * The item is reached only through these abstract accessors, hidden from both bindings, so
	 * each subclass must expose its typed item as its own bound property or it is lost on the
	 * wire.
	 */
	@XmlTransient
	@JsonIgnore
	public abstract void setItemAbstract(@Valid T item);
}
