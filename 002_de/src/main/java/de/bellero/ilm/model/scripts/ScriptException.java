/*
 * Base class for script failures, bound to XML and JSON. It extends IlmException with the type,
 * name and body of the failing script. Jackson chooses between it and its two subtypes using the
 * subClass property.
 */
package de.bellero.ilm.model.scripts;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso tells JAXB about both subclasses. Jackson reads the existing subClass property as a
 * simple type name to choose ScriptEnvironmentException or ScriptEvaluationException.
 */
@XmlType(name = "ScriptException")
@XmlSeeAlso(
	{
			ScriptEnvironmentException.class,
			ScriptEvaluationException.class
	})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "subClass",
		visible = true)
@JsonSubTypes(
	{
			@JsonSubTypes.Type(ScriptEnvironmentException.class),
			@JsonSubTypes.Type(ScriptEvaluationException.class)
	})
public class ScriptException
		extends IlmException {
	private static final long	serialVersionUID	= 1L;
	
	@NotBlank
	@XmlElement(
		required = true)
	public String	scriptType;
	
	public String	scriptName;
	
	@NotBlank
	@XmlElement(
		required = true)
	public String	scriptBody;
	
	public ScriptException() {
		super();
	}
	
	// Copy constructor from the adept2 model exception. se must not be null, because its getters
	// are called right after super(se).
	public ScriptException(@NotNull de.bellero.adept2.model.scripts.ScriptException se) {
		super(se);
		this.scriptType = se.getScriptType();
		this.scriptName = se.getScriptName();
		this.scriptBody = se.getScriptBody();
	}
}
