package de.bellero.ilm.model.processmodel;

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
 * A process instance is an instantiated {@link Template} that is to be executed automatically within the BelleRo BPM Suite.
 * Typically, a Template is the basis for an Instance. More specifically, the attribute Instance.baseTemplId will always reference the
 * execution-model Template, while Instance.templId will reference the version of the template the instance is currently running on.
 * <br><br>
 * An Instance is uniquely identified by its UUID.
 * 
 * @see Template
 * 
 */
@XmlType(name = "Instance")
public class Instance implements Serializable {

	/**
	 * Bound to the serialized form; changing any field's name or type breaks Java deserialization
	 * of stored or transferred instances unless this value is changed too.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The UUID is used as a unique identifier for this Instance. ILM administrators should never modify this value.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID id;

	/**
	 * The UUID is used as a unique identifier for the log of this Instance. ILM administrators should never modify this value.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID logId;

	/**
	 * The name is displayed in user interfaces and should give a hint on the content or purpose of the Instance.
	 */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/**
	 * A map of which possible run-times language (i.e., {@link Language#name language names}) can be accompanied by a
	 * {@link Instance#name} for a "textual internationalization".
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locName;

	/**
	 * This flag indicates whether the instance has been changed, either structurally or non-structurally.
	 */
	public Boolean modified;

	/**
	 * This flag indicates whether the instance has been structurally changed.
	 */
	public Boolean structurallyModified;

	/**
	 * This UUID identifies the {@link Template} on which this instance is based on.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID baseTemplId;

	/**
	 * This UUID identifies the {@link Template} on which this instance is currently running on.
	 * Typically equal to {@link Instance#baseTemplId base template}, unless migration or the {@link #modified} handling has come into play.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID templId;

	/**
	 * For Instance-Template reads, the actual Template is also returned.
	 */
	@Valid
	public Template templ;

	/**
	 * This Agent (and its qualification levels) is the supervisor for this process instance
	 * and is able to perform all management operations on it, especially on all the sub-units.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent supervisor;

	/**
	 * This Agent (and its qualification levels) is the initiator for this process instance
	 * and is able to perform all management operations on it, but NOT on all the sub-units.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent initiator;

	/**
	 * This point in time denotes the creation of this process instance.
	 */
	@NotNull
	@XmlElement(required = true)
	public Long creationTime;

	/**
	 * This map refers {@link de.bellero.ilm.model.processmodel.Node Nodes} to the {@link NodeInstanceData} that is instantiated with
	 * the {@link Instance}.
	 */
	public Map<@NotNull Integer, NodeInstanceData> nodeData;

	/**
	 * This attribute holds a reference to the parent process instance - if this instance is a child (i.e., a subprocess in terms of a LWP) instance.
	 * This attribute is not set for root instances (or child instances that are "orphans", i.e., their parent instance is no longer available).
	 */
	@Valid
	public EbpInstanceReference parentRef;

	/**
	 * A map of user attached attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> userAttributes;

	// Some additional detail information on the (migration and execution) state of instances.
	@Valid
	public InstanceStatus status;
	
}
