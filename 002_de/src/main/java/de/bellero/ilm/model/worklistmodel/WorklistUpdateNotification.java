package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * superclass for the messages that the IlmService delivers regarding changes to worklist items
 */
@XmlType(name = "WorklistUpdateNotification")
@XmlSeeAlso(WorklistUpdate.class)
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass",
	visible = true )
@JsonSubTypes(@JsonSubTypes.Type(WorklistUpdate.class))
public class WorklistUpdateNotification implements Serializable {

	/**
	 * Serialized form version; subclasses inherit subClass, filled with their own simple name at
	 * construction.
	 */
	private static final long serialVersionUID = 1L;

	/** For technical reasons, every object sent to the client has to have a sub class identifying attribute. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();

	/** the worklist the agent is interested in being informed about, must be the same that {@link #sourceRevision} is from */
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;
	/** the revision that is presently known to the agent client */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision sourceRevision;
	/** the revision the worklist is at after this notification */
	@NotNull
	@XmlElement(required = true)
	@Positive
	public Long targetRevision;
	/**
	 * the numerically highest priority any worklist item is associated with
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer maxPriority;

}
