package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;

import java.util.List;
import java.util.UUID;

/**
 * A work item as an administrator sees it: with the worklists it is on and its handling
 * procedures.
 */
public interface AdministrativeWorklistItem extends WorklistItem
{
	/**
	 * An item may be on several worklists, hence an array of their IDs.
	 */
	public UUID[] getWorklistIDs();

	public String getStaffAssignmentRule();

	public String getEscalationHandlingProcedureID();

	public String getDistributionHandlingProcedureID();

	public String getDelegationHandlingProcedureID();

	/**
	 * The delegations of the item, as an ordered list.
	 */
	public List<Delegation> getDelegationHistory();

	/**
	 * The enquiries of the item, as an ordered list.
	 */
	public List<Enquiry> getEnquiryStack();

	public ParameterDataContext getAttachedDataContext();
}
