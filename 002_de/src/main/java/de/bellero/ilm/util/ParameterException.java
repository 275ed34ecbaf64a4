package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception regarding a method's parameters.
 */
@XmlType(name = "ParameterException")
@XmlSeeAlso({
	// JAXB learns these subclasses only from this list; keep it in step with the Jackson list
	// below.
	ParameterMissingException.class,
	ParameterTypeException.class
})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass",
	visible = true )
@JsonSubTypes({
	// Dispatch runs on subClass, so registered names must match the simple class names.
	@JsonSubTypes.Type(ParameterMissingException.class),
	@JsonSubTypes.Type(ParameterTypeException.class)
})
public class ParameterException extends IlmException {

	/** ILM-service methods as location constant */
	public static final String LOCATION_OPERATION = "operation";

	// Serialized form version for parameter exceptions.
	private static final long serialVersionUID = 1L;

	/** the java field name of the parameter, etc. */
	@NotNull
	@XmlElement(required = true)
	public String name;
	/** the simple class name that has been expected */
	@NotNull
	@XmlElement(required = true)
	public String expectedClassName;
	/** where is the parameter located (e.g. "operation") */
	@NotNull
	@XmlElement(required = true)
	public String location;

}
