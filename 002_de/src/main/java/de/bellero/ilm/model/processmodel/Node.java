package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * In general, a node is the superclass for all objects of a process template
 * that are connected via edges. Each node has to provide an icon and a
 * (possibly) localized description text (for GUIs).
 */
@XmlType(name = "Node")
@XmlSeeAlso({ StructuralNode.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(StructuralNode.class) })
public class Node implements Serializable {

	// Nodes in a serialized template depend on this value, so changing a field breaks
	// deserialization of earlier streams unless it is raised.
	private static final long serialVersionUID = 1L;

	/**
	 * The subClass attribute always holds the actual "sub-class", e.g., an
	 * activity is represented by the sub-class Activity.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	/*
	 * Variables
	 */

	/**
	 * The id is used for uniquely identifying the node object within a
	 * particular process template.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer id;

	/**
	 * The name is displayed in user interfaces and should give a hint on the
	 * content or purpose of the node object.
	 * Usually, this name is defined if the activity is added to the
	 * template.
	 */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/**
	 * This map specifies which run-time languages
	 * can be accompanied by additional names for <i>this</i> process
	 * element.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locName;

	/**
	 * This textual description of an activity is displayed in user interfaces
	 * (tool tips or activity description frames) and should explain in more
	 * detail what the activity is intended for.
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
	 * This attribute contains the identifier of the icon which is to be
	 * displayed for this element.
	 */
	public UUID iconId;

	/**
	 * This attribute is the unparsed assignment rule, which specifies how this
	 * process element shall be distributed among (automated) agents.
	 */
	@NotNull
	@XmlElement(required = true)
	public String assignmentRule;

	/**
	 * This is the LWP (identified by either an EBP or as a
	 * ReferencedProcess object) with the details of this node.
	 */
	@Valid
	public ExecutableBusinessProcess ebp;

	/**
	 * This flag indicates whether the activity should be automatically started
	 * after completion of a predecessor activity in the control flow.
	 */
	public Boolean autoStart;

	/**
	 * TODO - implement method-support
	 */
	public String groupName;

	/**
	 * TODO - implement method-support
	 */
	public String groupExecutionContext;

	/**
	 * Input data parameters for this process element to invoke the actual
	 * application.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> sysInParams;

	/**
	 * Output data parameters for this process element to retrieve the results
	 * of the actual application.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> sysOutParams;

	/**
	 * This property maps the names of the input parameters to the identifiers of
	 * their connections.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull Integer> inParamConns;

	/**
	 * This property works as in inParamConns.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull Integer> outParamConns;

	/**
	 * This property works as in inParamConns.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull Integer> sysInParamConns;

	/**
	 * This property works as in inParamConns.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotEmpty String, @NotNull Integer> sysOutParamConns;

	/**
	 * A map of user attached attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> userAttributes;

}
