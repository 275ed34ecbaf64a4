/*
 * Worklist item for administration. It extends WorklistItem with the ids of the worklists that
 * hold it, a required staff assignment rule, ids of escalation, distribution and delegation
 * handling procedures, its delegation history and an attached input data context.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.model.execution.InputDataContext;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AdministrativeWorklistItem")
public class AdministrativeWorklistItem
		extends WorklistItem {
	private static final long			serialVersionUID	= 1L;
	
	@NotEmpty
	@XmlElement(
		required = true)
	public List<UUID>					worklistIds;
	
	@NotNull
	@XmlElement(
		required = true)
	public String						staffAssignmentRule;
	
	public String						escalationHandlingProcedureId;
	public String						distributionHandlingProcedureId;
	public String						delegationHandlingProcedureId;
	
	public List<@Valid Delegation>		delegationHistory;
	
	@Valid
	public InputDataContext				attachedDataContext;
}
