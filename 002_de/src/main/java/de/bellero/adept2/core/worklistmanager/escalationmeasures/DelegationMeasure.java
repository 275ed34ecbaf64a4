package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.DelegationMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.DataSourceException;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of a delegation measure for delegating a
 * {@link WorklistItem} to a new set of recipients. Started items are not
 * delegated. Otherwise the recipients are determined as follows:
 * <ol>
 * <li>If the item is assigned to an agent and no delegation rule for assigned
 * items is provided (see {@link DelegationMeasureData#getAssignedDelegationRule()}),
 * delegate to the managers of the assigned agent's org position.</li>
 * <li>If the item is assigned to an agent and a delegation rule for assigned
 * items is provided, use this rule.</li>
 * <li>If the item is not assigned and a delegation rule for unassigned items is
 * provided (see {@link DelegationMeasureData#getUnassignedDelegationRule()}),
 * use this rule.</li>
 * <li>Otherwise delegate to the managers of the current recipients, that is the
 * recipients of the current enquiry, of the current delegation or of the
 * staff assignment rule.</li>
 * </ol>
 */
public class DelegationMeasure extends AbstractEscalationHandling
{
	/**
	 * Format of the SAR for the managers of an org position.
	 */
	public static final String MANAGER_OF = "OrgPosition(id=%d).getOrgUnit().getManagerPosition()";

	
	/**
	 * Basic constructor.
	 * 
	 * @param configuration configuration of this delegation measure
	 * @param worklistManager the {@link AbstractWorklistManager} this escalation measure is installed on
	 * @throws SecurityTokenIntegrityException
	 *             exception which is thrown if the provided
	 *             {@link SessionToken} was tampered with (compromising the
	 *             trust in its content)
	 */
	public DelegationMeasure(Configuration configuration, AbstractWorklistManager worklistManager) throws SecurityTokenIntegrityException
	{
		// The literal here must stay equal to the plugin data key read in deadlineReached and to
		// the ID this measure is registered under.
		super(configuration, worklistManager, "DelegationMeasure");
	}


	/**
	 * Variant of the other constructor with an additional {@link Registry}
	 * parameter, which is not needed, as it uses the other constructor.
	 * @param configuration configuration of this delegation measure
	 * @param worklistManager the {@link AbstractWorklistManager} this escalation measure is installed on
	 * @param registry
	 *            the registry that is not needed
	 *@throws SecurityTokenIntegrityException
	 *             exception which is thrown if the provided
	 *             {@link SessionToken} was tampered with (compromising the
	 *             trust in its content)
	 */
	public DelegationMeasure(Configuration configuration, AbstractWorklistManager worklistManager, Registry registry) throws SecurityTokenIntegrityException
	{
		// The registry is dropped; services are reached through the work list manager.
		this(configuration, worklistManager);
	}

	@Override
	public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline, EscalationHandling.EscalationMeasures measures, SessionToken session, PolicyResolution orgModel)
	{
		// This line runs before the state check, so an item without "DelegationMeasure" plugin
		// data fails here even when it is already started.
		DelegationMeasureData data = ModelViewer.createView(item.getPluginData("DelegationMeasure").getPluginData(), DelegationMeasureData.class);

		if (item.getState() == WorklistConstants.WorklistItemState.STARTED)
		{
			String msg = "The item %s has been started already, can't delegate it.";
			logger.info(String.format(msg, item));
			return;
		}

		logger.info("Triggered delegation escalation of item " + item);

		Set<QualifiedAgent> recipients;
		// The rule is kept in this variable so the catch blocks can log the rule that failed; it
		// is empty until the first rule is built.
		String currentRule = "";
		try
		{
			// The branch order matters: an assigned agent takes precedence over the unassigned
			// rule, even when only the unassigned rule is set.
			if (item.getAssignedAgent() != null && data.getAssignedDelegationRule() == null)
			{
				// delegate to assigned agent's manager
				long assignedOrgPos = item.getAssignedAgent().getOrgPositionID();
				// With an org position ID of 42, this yields the rule
				// "OrgPosition(id=42).getOrgUnit().getManagerPosition()".
				currentRule = String.format(MANAGER_OF, assignedOrgPos);
				recipients = orgModel.resolvePolicy(session, currentRule);
			}
			else if (item.getAssignedAgent() != null && data.getAssignedDelegationRule() != null)
			{
				// delegate using provided rule for assigned items
				currentRule = data.getAssignedDelegationRule();
				recipients = orgModel.resolvePolicy(session, currentRule);
			}
			else if (data.getUnassignedDelegationRule() != null)
			{
				// delegate using provided rule
				currentRule = data.getUnassignedDelegationRule();
				recipients = orgModel.resolvePolicy(session, currentRule);
			}
			else
			{
				// Not assigned and no provided rule for delegating unassigned items
				recipients = new HashSet<QualifiedAgent>();

				Set<QualifiedAgent> staff;
				// An open enquiry wins over a delegation, and both win over the original staff
				// assignment rule, so the managers of the most recent recipients are chosen.
				if (item.getCurrentEnquiry() != null)
				{
					staff = item.getCurrentEnquiry().getRecipients();
				}
				else if (item.getCurrentDelegation() != null)
				{
					staff = item.getCurrentDelegation().getRecipients();
				}
				else
				{
					staff = orgModel.resolvePolicy(session, staffAssignmentRule);
				}

				// The managers are merged into a set, so a manager shared by several recipients
				// appears once. With no staff, recipients stays empty and is still passed on for
				// delegation.
				for (QualifiedAgent agent : staff)
				{
					// delegate to managers of current recipients
					currentRule = String.format(MANAGER_OF, agent.getOrgPositionID());
					// The first rule that fails stops the whole loop, and no partial delegation is
					// made.
					Set<QualifiedAgent> manager = orgModel.resolvePolicy(session, currentRule);
					recipients.addAll(manager);
				}
			}
		}
		catch (PolicyResolutionException e)
		{
			// Resolution errors abort the measure without delegating; only the rule that failed is
			// logged.
			String msg = String.format("Unable to resolve SAR: '%s'.", currentRule);
			logger.log(Level.SEVERE, msg, e);
			return;
		}
		catch (DataSourceException e)
		{
			String msg = String.format("Unable to resolve SAR: '%s'.", currentRule);
			logger.log(Level.SEVERE, msg, e);
			return;
		}

		logger.info(String.format("Delegating item to '%s'.", recipients));
		try
		{
			// The caller's session is used here, not a token of the work list manager.
			measures.delegateWorkItem(session, item.getID(), recipients, data.getDelegationComment());
		}
		catch (InvalidWorklistItemStateException e)
		{
			// An item that changed state after the check above is skipped silently, with the
			// exception not logged.
			logger.info("Could not delegate work list item.");
		}
	}
}
