package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.ActivityConfiguration;
import de.bellero.ilm.model.common.SimpleParameter;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Process model parameters are the parameters for all elements
 * of process templates, i.e., activities and control elements.
 */
@XmlType(name = "ProcessModelParameter")
@XmlSeeAlso({ AccessedProcessModelParameter.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(AccessedProcessModelParameter.class) })
public class ProcessModelParameter extends SimpleParameter {

	// The subClass value inherited from the parameter base drives the JSON subtype choice for
	// AccessedProcessModelParameter.
	private static final long serialVersionUID = 1L;

	/**
	 * This map specifies which run-time languages
	 * can be accompanied by additional names for <i>this</i> process
	 * element.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locName;

	/**
	 * This textual description is displayed in user interfaces (tool tips or
	 * activity description frames) and should explain in more detail what the
	 * parameter is intended for.
	 */
	@NotNull
	@XmlElement(required = true)
	public String desc;

	/**
	 * This map specifies which run-time languages
	 * can be accompanied by additional descriptions for <i>this</i> process
	 * element.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locDesc;

	/**
	 * The identifier of the parameter. It is used as reference to the edges.
	 * The identifier is unique within a process activity. The identifier helps
	 * to keep the references after a parameter is updated or reloaded.
	 */
	public UUID identifierId;

	/**
	 * A flag which indicates whether the parameter is mandatory or optional.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean optional;

	/**
	 * A flag which indicates whether this a virtual parameter (the typical
	 * usecase is in the case of application such as XML where a "null parameter" is
	 * sporadically needed...)
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean virtual;

	/**
	 * A flag which indicates whether failure handling on data mapping is
	 * required.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean failure;

	/**
	 * A parameter can have a default value.
	 * this value is set as value if the user has not overridden the default
	 * value
	 */
	public String defaultValue;

	/**
	 * Configuration for activities can be stored within a parameter.
	 * Provide additional information and constraints which is used for
	 * interactively interrogating activity parameter values.
	 */
	@Valid
	public ActivityConfiguration conf;

	/**
	 * A map of user attached attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> userAttributes;

	/*
	 * Methods
	 */

	/**
	 * Constructor
	 */
	public ProcessModelParameter() {
		// Public no-arg constructor, needed by XML and JSON binding; all required fields start out
		// null.
		super();
	}

}
