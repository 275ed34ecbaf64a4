/*
 * Bundles what is needed to process one activity: the instance reference, data context and
 * activity instance, which are all required, plus the open and last answered enquiries and user
 * attributes. It is the polymorphic base of SimpleSessionContext; Jackson resolves the subtype
 * from the subClass property, and JAXB finds it through @XmlSeeAlso. SessionContextResponse holds
 * it as its context.
 */
package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.Enquiry;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data for processing an activity.
 */
@XmlType(name = "IncompleteSessionContext")
@XmlSeeAlso({SimpleSessionContext.class})
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(SimpleSessionContext.class) })
public class IncompleteSessionContext implements Serializable {

	private static final long serialVersionUID = 1L;

	// Set from the runtime class, so a SimpleSessionContext writes "SimpleSessionContext" without
	// any setter call; with visible = true, Jackson also fills this field on read.
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference ebpInstRef;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public DataContext dataContext;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ActivityInstance actInstance;
	/** Currently open enquiry for the activity */
	@Valid
	public Enquiry currentEnq;
	/** The last enquiry that was answered by the activity */
	@Valid
	public Enquiry repliedEnq;
	/** Optional user attributes name/value pairs */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;
}
