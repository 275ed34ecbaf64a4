/*
 * Worklist item as held in a client worklist. It carries the required id of its worklist, the
 * agents it was substituted from, and an individual title, description, required priority, due
 * date, escalation procedure and date, resubmission date and user attributes.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ClientWorklistItem")
public class ClientWorklistItem
		extends WorklistItem {
	private static final long						serialVersionUID	= 1L;
	
	public List<@Valid QualifiedAgent>				substitutedFrom;
	
	
	@NotNull
	@XmlElement(
		required = true)
	public UUID										worklistId;
	
	public String									indTitle;
	public String									indDescription;
	
	@NotNull
	@XmlElement(
		required = true)
	public Integer									indPriority;
	
	@Positive
	public Long										indDueDate;
	
	public String									indEscalationProcId;
	
	@Positive
	public Long										resubmissionDate;
	
	@Positive
	public Long										indEscalationDate;
	
	@XmlElementWrapper(
		nillable = true)
	public Map<@NotBlank String, String>			indUserAttributes;
}
