package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.worklistmanager.DelegationHandling;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.QualifiedAgentComparator;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.VariableReplacer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the delegation manager interface that should be sufficient for many cases.
 */
public class DefaultDelegationManager implements DelegationManager
{
	/**
	 * The {@link Configuration} key for the maximum delegation level of work items.
	 */
	protected static final String CFG_MAXIMUM_DELEGATION_LEVEL = "maximumDelegationLevel";

    /**
     * The {@link Configuration} key for the default value for the configuration property that controls who work items
     * can be delegated to.
     */
    protected static final String CFG_DEFAULT_DELEGATION_RECIPIENTS = "defaultDelegationRecipients";

    /**
     * The {@link Configuration} key for the default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist of the global admin agent.
     */
    protected static final String CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = "globalWorklistDelegationRecipients";

    /**
     * The {@link Configuration} key for the default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist of the fallback admin agent.
     */
    protected static final String CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = "fallbackWorklistDelegationRecipients";

    /**
     * The {@link Configuration} key for the default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist of the supervisor admin agent.
     */
    protected static final String CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = "supervisorWorklistDelegationRecipients";

    /**
     * The {@link Configuration} key for the configuration property that controls who work items can be delegated to,
     * if the delegating agent is one of the agents of the organization policy for unassigned work items.
     */
    protected static final String CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = "UnassignedWorklistDelegationRecipients";

	/**
	 * The logger instance.
	 */
	protected Logger logger;

	/**
	 * The maximum delegation level of work items.
	 */
	protected final int MAXIMUM_DELEGATION_LEVEL;

    /**
	 * The default value for the configuration property that controls who work items
	 * can be delegated to.
	 */
	private final String DEFAULT_DELEGATION_RECIPIENTS;

    /**
     * The default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist
     * of the global admin agent.
     */
    private final String DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST;

    /**
     * The default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist
     * of the fallback admin agent.
     */
    private final String DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST;

    /**
     * The default value for the configuration property that controls who work items
     * can be delegated to, if they were initially allocated to the special worklist
     * of the supervisor admin agent.
     */
    private final String DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST;

    /**
     * The name of the organization policy that is used to control who unassigned
     * work items can be delegated to.
     */
    private String UNASSIGNED_WORKLIST;

    /**
     * The default value for the configuration property that controls who work items
     * can be delegated to, if the delegating agent is one of the agents of the
     * organization policy for unassigned work items.
     */
    private final String DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST;

	/**
	 * The worklist manager to which this delegation manager is associated with.
	 */
	private final AbstractWorklistManager worklistManager;

	/**
	 * Constructs a new default delegation manager.
	 * @param config the configuration of this delegation manager
	 * @param worklistManager the worklist manager this delegation manager belongs to
	 */
	public DefaultDelegationManager(Configuration config, AbstractWorklistManager worklistManager)
	{
		// Every configuration value is read once here, so later changes to the configuration are
		// not seen by this instance; getInt throws when the maximum delegation level is missing,
		// while the string keys may come back as null.
		this.logger = worklistManager.getClassSpecificJulLogger(getClass());
		this.MAXIMUM_DELEGATION_LEVEL = config.getInt(CFG_MAXIMUM_DELEGATION_LEVEL);
		this.DEFAULT_DELEGATION_RECIPIENTS = config.getString(CFG_DEFAULT_DELEGATION_RECIPIENTS);
		this.DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = config.getString(CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST);
		this.DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = config.getString(CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST);
		this.DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = config.getString(CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST);
        // This key has no constant of its own, and it names an organization policy rather than a
        // rule; if it is null or empty, the unassigned-worklist branch is skipped when default
        // recipients are computed.
        this.UNASSIGNED_WORKLIST = config.getString("UnassignedWorklist");
        this.DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = config.getString(CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST);
		this.worklistManager = worklistManager;
	}

	/**
	 * Resolves who the current top-level agent may delegate the item to: a procedure named by the
	 * item comes first, then the default rules; grouping items always yield an empty set.
	 */
	@Override
	public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, UUID itemId) throws InternalServiceException
	{
		ArgChecks.notNull(itemId, "itemId");

		// Every sessionActive call is paired with sessionFinished in the finally block, including
		// the early returns and thrown exceptions.
		getWorklistManager().sessionActive(session);
		try
		{
			final QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);
				
			final InternalWorklistItem item = 
				getWorklistItemStorage().getInternalWorklistItemReadonly(itemId);
				
			// The item may have been removed since the client loaded its worklist, so a missing
			// item is reported as an argument error rather than an internal one.
			if (null == item)
			{
				String msg = "Cannot retrieve delegation recipients for worklist item" +
					" '%s' since it does not exist any more. Please update your worklist.";
				msg = String.format(msg, itemId);
				throw new IllegalArgumentException(msg);
			}

			// Grouping items are never delegated (delegateWorkItem rejects them), so they have no
			// recipients.
			if ("de.bellero.ActivityGroupReference".equals(
					item.getActivityReference().getActivityReferenceType()))
			{
				return Collections.emptySet();
			}
			
			final PolicyResolution policyResolution = getOrgModelManager().getPolicyResolution();
			
			// get delegation handling specified by process template (get default delegation rule if not)
			String delegationHandlingID = item.getDelegationHandlingProcedureID();
			
			// An unknown procedure ID does not fail the call: it logs a warning and falls back to
			// the default recipients.
			if(delegationHandlingID != null && delegationHandlingID.length() > 0)
			{
				DelegationHandling delegationHandling = getWorklistManager().getDelegationHandling(delegationHandlingID);

				if(delegationHandling != null)
				{
					// we need to retrieve some information of the process instance and its template first
					final EBPInstanceReference ebp = getWorklistItemStorage().getEBPInstanceReference(item.getID());
					// Each call gets a fresh child session, so the instance manager and the
					// instance lookup do not share one.
					final InstanceManager instanceManager = getWorklistManager().getInstanceManager(getWorklistManager().createChildSession(session));
					final Instance instance = instanceManager.getInstance(getWorklistManager().createChildSession(session),
																	ebp.getInstanceID());
					QualifiedAgent templateSupervisor = instance.getTemplate().getSupervisorAgent();
					QualifiedAgent instanceSupervisor = instance.getSupervisorAgent();				
					QualifiedAgent instanceInitiator = instance.getInitiatorAgent();
					
					return delegationHandling.getDelegationRecipients(item, delegatingAgent,
																	  templateSupervisor, instanceSupervisor,
																	  instanceInitiator, policyResolution);
				}
				else
				{
					String msg = "Could not find DelegationHandling with ID '%s'! Using default delegation handling.";
					msg = String.format(msg, delegationHandlingID);
					logger.warning(msg);
					return getDefaultDelegationRecipients(session, item, delegatingAgent);
				}
			}
			else
			{
				return getDefaultDelegationRecipients(session, item, delegatingAgent);
			}
		}
		catch(DataSourceException e)
		{
			throw new InternalServiceException("Could not get Delegation Recipients due to a DataSource Exception!", e);
		}
		finally
		{
			getWorklistManager().sessionFinished(session);
		}
	}

	/**
	 * The recipients are copied into a TreeSet with QualifiedAgentComparator so that the iterator
	 * returns them in a stable sorted order; agents the comparator treats as equal are merged.
	 */
	@Override
	public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(
		SessionToken session, UUID itemId)
	{
		final Set<QualifiedAgent> ret = new TreeSet<>(new QualifiedAgentComparator());
		ret.addAll(getDelegationRecipients(session, itemId));
		
		return new MemoryBasedCopyingRemoteIterator<>(ret);
	}

	/**
	 * Delegates the item to the given responsibles, taking the current top-level agent as the
	 * delegator; the item stays locked for the whole call and is unlocked in the finally block.
	 */
	@Override
	public void delegateWorkItem(SessionToken session, UUID itemId, Set<QualifiedAgent> responsibles,
			String comment) throws InvalidWorklistItemStateException
	{
		ArgChecks.notNull(itemId, "itemId");

		getWorklistManager().sessionActive(session);
		try
		{
			final QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);

			// lock and get the item
			final  InternalWorklistItem worklistItem =
				getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemId);

			// NOTE: Always unlock item in finally block!
			try
			{
				// This attribute is cleared before any check, and the item is written back to
				// storage even if delegation is then not allowed.
				worklistItem.removeUserAttributeValue("EscalatedDueToProblems");
				
				// check:
				// - if the item is a grouping item (prohibited)
				// - if the activity of this item is assigned or started (deselect or suspend it)
				final ActivityReference actRef = worklistItem.getActivityReference();
				if (null != actRef)
				{
					if ("de.bellero.ActivityGroupReference".equals(
							actRef.getActivityReferenceType()))
					{
						throw new IllegalArgumentException("Cannot delegate a grouping item.");
					}
					
					if ("de.bellero.ADEPT2ActivityReference".equals(
							actRef.getActivityReferenceType()))
					{
						// An assigned or started activity is first deselected or suspended; if
						// that fails, the item's current state is reported and nothing is moved.
						if ((WorklistItemState.ASSIGNED == worklistItem.getState()) && 
                                ((!worklistManager.deselectItem("delegating", session, worklistItem))) )
                        {
							throw new InvalidWorklistItemStateException(worklistItem.getState().name());
						}
						
						if ((WorklistItemState.STARTED == worklistItem.getState()) && 
                                (!worklistManager.suspendItem("delegating", session, worklistItem))) 
						{
							throw new InvalidWorklistItemStateException(worklistItem.getState().name());
						}
					}
				}
	
				// When the level limit is reached or the item is ENQUIRED, no move takes place,
				// yet the update below still stores the earlier changes.
				if(isDelegationAllowed(worklistItem))
				{
					// remove item from old worklists
					getWorklistManager().removeItemFromWorklists(session, worklistItem, false, true);

					// update the work item itself
					worklistItem.delegateTo(responsibles, delegatingAgent, comment);
	
					// add item to new worklists
					getWorklistManager().addItemToWorklists(session, worklistItem, responsibles, null);

					// update item and its groups in storage
					final UUID gwlId = worklistManager.getGlobalWorklistID();
					// The item and its groups are updated against the global worklist, whose
					// clients are then notified; if that worklist is not found, no notification is
					// sent.
					worklistManager.updateItemAndGroup(session, worklistItem, false, gwlId);

					// tell clients to refresh the global worklist
					final InternalWorklist<InternalWorklistItem> worklist =
						worklistManager.getWorklistStorage().getInternalWorklistReadonly(gwlId);
					if (null != worklist)
					{
						worklistManager.asyncNotifyClientsAboutUpdate(worklist);
					}

					// store current state of item in DB
					worklistItem.storeCurrentState(true);
				}

				// update in DB
				getWorklistItemStorage().updateInternalWorklistItem(session, worklistItem);
			}
			finally
			{
				// always unlock the worklist item again
				getWorklistItemStorage().unlockInternalWorklistItem(session, itemId);
			}
		}
		catch(DataSourceException e)
		{
			throw new InternalServiceException("Could not delegate Work Item due to a DataSource Exception!", e);
		}
		catch (LockException e)
		{
			throw new InternalServiceException("Could not delegate Work Item due to a Lock Exception!", e);
		}
		finally
		{
			getWorklistManager().sessionFinished(session);
		}
	}

	/**
	 * A delegation is allowed only while the current level is strictly below the configured
	 * maximum; with a maximum of 2, levels 0 and 1 may delegate and level 2 may not. A maximum of
	 * 0 or less forbids every delegation.
	 */
	private boolean isDelegationAllowed(InternalWorklistItem worklistItem)
	{
		return ((worklistItem.getCurrentDelegationLevel() < this.MAXIMUM_DELEGATION_LEVEL) && 
				!WorklistItemState.ENQUIRED.equals(worklistItem.getState()));
	}

	/**
	 * Sends the item back to the agent who made the current delegation, with the reply as the
	 * comment, by going through delegateWorkItem while this method also holds the item lock.
	 */
	@Override
	public void delegateBack(SessionToken session, UUID itemId, String reply) throws InvalidWorklistItemStateException
	{
		getWorklistManager().sessionActive(session);
		try
		{
			// lock the item itself
			final InternalWorklistItem item = getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemId);
			try
			{
				Set<QualifiedAgent> recipients = new HashSet<>();
				// This assumes the item has a current delegation; the set holds exactly one
				// recipient, the delegator.
				recipients.add(item.getCurrentDelegation().getDelegator());
				
				delegateWorkItem(session, item.getID(), recipients, reply);
			}
			finally
			{
				getWorklistItemStorage().unlockInternalWorklistItem(session, itemId);
			}
		}
		catch (DataSourceException dse)
		{
			String msg = "Could not (un-)lock worklist item '%s' for delegating it back.";
			msg = String.format(msg, itemId);
			throw new InternalServiceException(msg, dse);
		}
		catch (LockException le)
		{
			String msg = "Could not (un-)lock worklist item '%s' for delegating it back.";
			msg = String.format(msg, itemId);
			throw new InternalServiceException(msg, le);
		}
		finally
		{
			getWorklistManager().sessionFinished(session);
		}
	}
	
	/**
	 * The special admin worklist agents (global, fallback, supervisor) each have their own
	 * configured rule and are checked in that order. Next, a member of the unassigned-items policy
	 * gets the unassigned rule. Everyone else uses the item's scheduler rule or, failing that, the
	 * general default.
	 */
	protected Set<QualifiedAgent> getDefaultDelegationRecipients(SessionToken session, InternalWorklistItem item, QualifiedAgent delegatingAgent)
	{
		Set<QualifiedAgent> recipients = null;
		
		if (worklistManager.getGlobalWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST, delegatingAgent, worklistManager.getFormatterFactory()));
		}
		
		else if (worklistManager.getFallbackWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST, delegatingAgent, worklistManager.getFormatterFactory()));
		}
		
		else if (worklistManager.getSupervisorWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST, delegatingAgent, worklistManager.getFormatterFactory()));
		}
		
		else if (UNASSIGNED_WORKLIST != null && UNASSIGNED_WORKLIST.length() > 0)
		{
			try
			{
				// Resolving the policy may fail, and that aborts the call; it does not fall back
				// to the general rule. Since the loop does not stop at a match, recipients are
				// resolved once for each matching entry.
				Set<QualifiedAgent> agents = worklistManager.getOrgModelManager().getPolicyResolution().resolvePolicy(session, UNASSIGNED_WORKLIST);
				for (QualifiedAgent agent : agents)
				{
					if (agent.equals(delegatingAgent))
					{
						SessionToken childSession = getWorklistManager().createChildSession(session);
						String sar = OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST,
								delegatingAgent, worklistManager.getFormatterFactory());
						recipients = worklistManager.resolveStaffAssignmentRule(childSession, sar);
					}
				}
			}
			catch (PolicyResolutionException ex)
			{
				String msg = "Failed to determine if the delegating agent is the target for unassignable items: the org policy '%s' of the configuration field '%s' could not be resolved.";
				msg = String.format(msg, UNASSIGNED_WORKLIST, "UnassignedWorklist");
				throw new InternalServiceException(msg, ex);
			}
			catch (DataSourceException ex)
			{
				String msg = "Failed to determine if the delegating agent is the target for unassignable items: the org policy '%s' of the configuration field '%s' could not be resolved.";
				msg = String.format(msg, UNASSIGNED_WORKLIST, "UnassignedWorklist");
				throw new InternalServiceException(msg, ex);
			}
		}
		
		// This is also reached when no unassigned policy is configured, or when the delegating
		// agent is not in it.
		if (recipients == null)
		{
			String delegationRule = null;
			// get default delegation rule
			if(item.getPluginData("SchedulerData") != null)
			{
				SchedulerData schedulerData = ModelViewer.createView(item.getPluginData("SchedulerData").getPluginData(), SchedulerData.class);
				if(schedulerData.getDelegationRule() != null)
				{
					delegationRule = schedulerData.getDelegationRule();
				}
			}

			
			// A scheduler rule that is missing or empty falls back to the configured default
			// recipients.
			if(delegationRule == null || delegationRule.length() == 0)
			{
				delegationRule = DEFAULT_DELEGATION_RECIPIENTS;
			}

			// replace variables in delegation rule
			delegationRule = OrgModelTools.fillStaffAssigmentRule(delegationRule, delegatingAgent, getWorklistManager().getFormatterFactory());
			
			// User names and position names are put in single quotes so they act as literal
			// strings in the rule; agent IDs and position IDs are inserted without quotes.
			final String valueTempl = "'%s'"; 
			Map<String,String> values = new HashMap<>();
			String value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getAgentID());
			values.put("Originator.agentID", value);
			value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getAgentUserName());
			values.put("Originator.agentUserName", String.format(valueTempl, value));
			value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getOrgPositionID());
			values.put("Originator.orgPositionID", value);
			value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getOrgPositionName());
			values.put("Originator.orgPositionName", String.format(valueTempl, value));				
			
			delegationRule = VariableReplacer.replace(delegationRule, values);

			
			// resolve staff assignment rule
			recipients = 
				getWorklistManager().resolveStaffAssignmentRule(getWorklistManager().createChildSession(session), delegationRule);
		}
		
		return recipients;
	}

	/**
	 * @return the worklist storage
	 */
	protected WorklistStorage getWorklistStorage()
	{
		return getWorklistManager().getWorklistStorage();
	}

	/**
	 * @return the worklist manager
	 */
	protected AbstractWorklistManager getWorklistManager()
	{
		return worklistManager;
	}

	/**
	 * @return the worklist item storage
	 */
	protected WorklistItemStorage getWorklistItemStorage()
	{
		return getWorklistManager().getWorklistItemStorage();
	}

	/**
	 * @return the org model manager
	 */
	protected OrgModelManager getOrgModelManager()
	{
		return getWorklistManager().getOrgModelManager();
	}
}
