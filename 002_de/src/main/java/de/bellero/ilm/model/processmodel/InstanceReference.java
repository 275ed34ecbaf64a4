package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Combined and reduced instance representation.
 * 
 * @see Instance
 * @see Template
 * @see TemplateReference
 * 
 */
@XmlType(name = "InstanceReference")
public class InstanceReference implements Serializable {

	/**
	 * Every field is public and validated by annotation only, so nothing stops a caller from
	 * leaving a required field null before validation runs.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see Instance#id
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID id;

	/**
	 * @see Instance#logId
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID logId;

	/**
	 * @see Instance#name
	 */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/**
	 * @see Instance#locName
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locName;

	/**
	 * @see Instance#modified
	 */
	public Boolean modified;

	/**
	 * This attribute holds a reference to the actual template - if this instance is a final instance (i.e., it is
	 * not: un-instantiated, not instantiated, deleting).
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public TemplateReference templRef;

	/**
	 * @see Instance#supervisor
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent supervisor;

	/**
	 * @see Instance#initiator
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent initiator;

	/**
	 * @see Instance#creationTime
	 */
	@NotNull
	@XmlElement(required = true)
	public Long creationTime;

	/**
	 * This UUID identifies the parent instance this instance one spawns off,
	 * or <code>null</code> if this instance does not have a parent instance.
	 */
	public UUID parentId;

	/**
	 * This attribute describes the execution status of the instance represented by this instance reference.
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.InstanceExecutionStatus execStatus;

	/**
	 * A map of user attached attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> userAttributes;

}
