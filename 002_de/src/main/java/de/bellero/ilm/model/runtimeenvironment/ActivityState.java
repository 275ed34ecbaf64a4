/*
 * Records an activity's runtime state plus the optional last applied signal, and is the
 * polymorphic base of ActivityWithActState. Jackson picks the concrete class from the subClass
 * property, and JAXB learns the subclass through @XmlSeeAlso.
 */
package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The states of an activity.
 */
@XmlType(name = "ActivityState")
@XmlSeeAlso({ActivityWithActState.class})
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(ActivityWithActState.class) })
public class ActivityState implements Serializable {

	private static final long serialVersionUID = 1L;

	// Defaults to the runtime class's simple name, so an ActivityWithActState writes
	// "ActivityWithActState", the same name Jackson uses to pick that subtype on read.
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	@NotNull
	@XmlElement(required = true)
	public de.bellero.adept2.model.runtimeenvironment.ActivityState.State state;
	/** An optional last signal that was applied. */
	public Integer lastSignal;
}
