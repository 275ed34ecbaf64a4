package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.execution.Enquiry;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This class encapsulates worklist items as used by the IlmService
 */
@XmlType(name = "WorklistItem")
@XmlSeeAlso({
	// JAXB only knows these subclasses through this list; a new subclass must be added here and to
	// the Jackson list below, or it cannot be bound.
	AdministrativeWorklistItem.class,
	ClientWorklistItem.class
})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass",
	visible = true )
@JsonSubTypes({
	// Jackson reads the existing subClass property to pick the type, so each name registered here
	// must match the subclass's simple class name.
	@JsonSubTypes.Type(AdministrativeWorklistItem.class),
	@JsonSubTypes.Type(ClientWorklistItem.class)
})
public class WorklistItem implements Serializable {

	// Serialized form version; change it when a field change breaks compatibility with instances
	// already written.
	private static final long serialVersionUID = 1L;

	/* common */

	/** For technical reasons, every object sent to the client has to have a sub class identifying attribute. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();

	////////////////////////////////
	// elementary meta-data
	////////////////////////////////

	/** unique identifier of the worklist-item */
	@NotNull
	@XmlElement(required = true)
	public UUID id;
	/** title of the worklist-item */
	@NotNull
	@XmlElement(required = true)
	public String title;
	/** localisations of the worklist-item's title, faulty input filtered out */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locTitle;
	/** description of the worklist-item */
	public String desc;
	/** localisations of the worklist-item's description, faulty input filtered out */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locDesc;
	
	////////////////////////////////
	// process meta-data
	////////////////////////////////

	/** template type belonging to the process of which this worklist-item is a part */
	public String processType;
	/** version of template belonging to the process of which this worklist-item is a part */
	public String processTemplateVersion;
	/** name of template belonging to the process of which this worklist-item is a part */
	public String processTemplateName;
	/** localisations of the worklist-item's template name, faulty input filtered out */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locProcessTemplateName;
	/** name of the process instance of which this worklist-item is a part */
	public String processInstanceName;
	/** localisations of the worklist-item's instance name, faulty input filtered out */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> locProcessInstanceName;
	
	////////////////////////////////
	// references to the underlying activities
	////////////////////////////////
	
	/** ActivityInstanceId and AgentId of the underlying activity instance - for data access */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ActivityReference actRef;
	
	////////////////////////////////
	// (optional) display information
	////////////////////////////////
	
	/** link to a context data element which computes an icon representing this worklist-item */
	public UUID iconId;

	////////////////////////////////
	// organizational information
	////////////////////////////////
	
	/** id of the worklist group which this worklist-item was offered to */
	public UUID groupId;
	/** current state of the worklist-item (i.e. a {@link WorklistConstants.WorklistItemState WorklistItemState}) */
	@NotNull
	@XmlElement(required = true)
	public WorklistConstants.WorklistItemState state;
	/** priority given by the processmodel designer or produced by the prioritization algorithm */
	@NotNull
	@XmlElement(required = true)
	public Integer priority;
	/** complexity given by the processmodel designer at the activity */
	@NotNull
	@XmlElement(required = true)
	public Long complexity;
	
	////////////////////////////////
	// process information
	////////////////////////////////
	
	/** time (long) when the work item became accessible to its potential users. */
	@NotNull
	@XmlElement(required = true)
	@Positive
	public Long activationDate;
	/** time (long) when the work item was assigned to a specific user. */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Long assignmentDate;
	/** time (long) when the work item should be escalated to a higher level. */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Long escalationDate;
	/** time (long) when the work item is due. */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Long dueDate;

	////////////////////////////////
	// sub-structures
	////////////////////////////////
	
	/** user to which the worklist-item is assigned */
	@Valid
	public QualifiedAgent assignedAgent;
	/** level of escalation at which the worklist-item is */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Integer currentEscalationLevel;
	/** current delegation of the worklist-item */
	@Valid
	public Delegation currentDelegation;
	/** current enquiry */
	@Valid
	public Enquiry currentEnquiry;
	/** last replied enquiry */
	@Valid
	public Enquiry repliedEnquiry;
	/** level of delegation at which the worklist-item is */
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Integer currentDelegationLevel;
	
	////////////////////////////////
	// user-specific configured attributes
	////////////////////////////////
	
	/**
	 * user-specific selection of configured attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

}
