package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.execution.WrongExecutionManagerException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>ActivityExecutionTools</code> class hosts helper methods for checking
 * and handling the execution of activities.
 *
 */
public final class ActivityExecutionTools
{
	/**
	 * Creates the <code>ExecutableBusinessProcessInstance</code> for a given
	 * <code>Node</code>.
	 *
	 * @param node
	 *            The node
	 * @param executionFactory
	 *            The execution factory
	 * @param dataContext
	 * @param processInstanceName
	 *            The name of the corresponding process instance
	 * @param processTypeName
	 *            The name of the corresponding process type
	 * @param processTemplateVersion
	 *            The version of the corresponding process template
	 * @param processTemplateName
	 *            The name of the corresponding process template
	 * @param translationData
	 *            The process name translation data.
	 * @param viewOnly
	 *            Whether the view only mode is selected
	 * @param addUserAttributes
	 * 			  Additional user attributes that shall be added to the
	 * 			  returned instance. <code>Null</code> if no user attributes
	 * 			  are to be added.
	 * @return The created instance
	 */
	public static ExecutableBusinessProcessInstance getEBPInstance(final Node node, final ExecutionFactory executionFactory,
		final ParameterDataContext dataContext, final String processInstanceName, final String processTypeName,
		final String processTemplateVersion, final String processTemplateName, final PluginData translationData,
		final boolean viewOnly, final Map<String, String > addUserAttributes)
	{
		ExecutableBusinessProcess nodeEBP = node.getExecutableBusinessProcess();
		String name = node.getName();
		// Unnamed nodes get a synthetic name such as "Node #5" for node ID 5.
		if (name == null || name.length() == 0)
			name = "Node #" + node.getID();

		DefaultPluginDataContainer pluginData = new DefaultPluginDataContainer(node);
		if (translationData != null)
		{
			pluginData.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation", translationData);
		}

		Map<String, String> userAttrs;
		// Extra attributes are merged into a copy, so the EBP's own user-attribute map is never
		// modified. On a key clash the added value wins. Without extras, the EBP's map is passed
		// on as it is.
		if (addUserAttributes != null && addUserAttributes.size() > 0)
		{
			userAttrs = new HashMap<>(nodeEBP.getUserAttributes());
			for (Map.Entry<String, String> userAttr : addUserAttributes.entrySet())
			{
				userAttrs.put(userAttr.getKey(), userAttr.getValue());
			}
		}
		else
		{
			userAttrs = nodeEBP.getUserAttributes();
		}

		ExecutableBusinessProcessInstance ebpInstance;
		if (nodeEBP instanceof Activity)
		{
			Activity activity = (Activity) nodeEBP;

			ExecutionControlProperties ecp;
			// In view-only mode the activity's own control properties are replaced with a fixed
			// (false, false, true) setting.
			if (viewOnly)
				ecp = new ExecutionControlProperties(false, false, true);
			else
				ecp = activity.getExecutionControlProperties();

			ebpInstance = executionFactory.createActivityInstance(
				activity.getID(), processTypeName, processTemplateVersion, processTemplateName,
				processInstanceName, activity.getExecutableComponentName(), activity.getOperationName(), activity.getConfigurationName(),
				activity.getActivityName(), name, node.getDescription(), activity.getImplementationClass(), activity.getSeparatedClassPaths(),
				activity.getClassLoaderUsage(), activity.getSystemComponent(), activity.getGUIContextID(),
				ecp, activity.supportsViewOnly(), activity.getIconID(), activity.getAttributeOrigins(),
				activity.getConfiguration(), activity.getParameters(AccessType.READ), activity.getParameters(AccessType.WRITE),
				dataContext, node.getGroupName(), node.getGroupExecutionContext(), pluginData, userAttrs);

			// A decision activity is first built as a plain activity instance, and that instance
			// is then wrapped with the decision parameter and statements.
			if (activity instanceof DecisionActivity)
			{
				DecisionActivity da = (DecisionActivity) activity;
				ebpInstance = executionFactory.createDecisionActivityInstance(
					(ActivityInstance) ebpInstance, da.getDecisionParameter(), da.getDecisionStatements().values());
			}
		}
		else if (nodeEBP instanceof LightWeightProcess || nodeEBP instanceof VariableParallelismEBP)
		{
			UUID templateID;
			boolean fork;
			boolean embedded;
			// ReferencedProcess is tested before EmbeddedProcess. A variable-parallelism EBP takes
			// its template and flags from its wrapped light-weight process. Only referenced
			// processes can fork, and only embedded ones are marked embedded.
			if (nodeEBP instanceof ReferencedProcess)
			{
				templateID = ((ReferencedProcess) nodeEBP).getTemplateID();
				fork = ((ReferencedProcess) nodeEBP).fork();
				embedded = false;
			}
			else if (nodeEBP instanceof EmbeddedProcess)
			{
				templateID = ((EmbeddedProcess) nodeEBP).getTemplateID();
				fork = false;
				embedded = true;
			}
			else if (nodeEBP instanceof VariableParallelismEBP)
			{
				LightWeightProcess lwp = ((VariableParallelismEBP) nodeEBP).getLightWeightProcess();
				if (lwp instanceof ReferencedProcess)
				{
					templateID = ((ReferencedProcess) lwp).getTemplateID();
					fork = ((ReferencedProcess) lwp).fork();
					embedded = false;
				}
				else if (lwp instanceof EmbeddedProcess)
				{
					templateID = ((EmbeddedProcess) lwp).getTemplateID();
					fork = false;
					embedded = true;
				}
				else
				{
					throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
				}
			}
			else
			{
				throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
			}
			ebpInstance = executionFactory
				.createLightWeightProcessInstance(templateID, processTypeName, processTemplateVersion, processTemplateName,
				processInstanceName, name, node.getDescription(), null,
				nodeEBP.getExecutionControlProperties(), nodeEBP.getConfiguration(),
				nodeEBP.getParameters(AccessType.READ), nodeEBP.getParameters(AccessType.WRITE),
				dataContext, node.getGroupName(), node.getGroupExecutionContext(), pluginData, userAttrs, fork, embedded);
		}
		else
		{
			throw new IllegalArgumentException("The sub type of the given EBP is unknown!");
		}
		return ebpInstance;
	}

	/**
	 * Checks whether instance is running
	 *
	 * @param instanceStatus
	 *            The status of the instance
	 * @param method
	 *            The name of the method that requires the running instance
	 * @param nodeID
	 *            The ID of the node under consideration
	 * @param instanceID
	 *            The ID of the considered instance
	 * @param logger
	 * @throws InvalidInstanceStateException
	 *             If the instance is migrating or not running
	 */
	public static void checkIsInstanceRunning(final InstanceStatus instanceStatus, final String method, final int nodeID,
			final UUID instanceID, final Logger logger) throws InvalidInstanceStateException
	{
		// This is a shared template with five slots: method, node, instance, an optional "
		// unknown" marker and the status name. The fourth slot gets "" for known rejected states
		// and " unknown" for unexpected ones, giving "in state X" or "in unknown state X".
		String msg = "%s node '%s' requires the instance %s to be running, but it is in%s state %s.";
		// The labelled block lets the execution-status switch leave both switches at once with
		// "break garbage". The migration switch uses a plain break so that it only ends itself and
		// continues to the execution check.
		garbage:
		{
			// The migration status is checked before the execution status, so a migrating instance
			// is rejected even if it is running.
			ProcessConstants.InstanceMigrationStatus instanceMigrationStatus = instanceStatus.getMigrationStatus();
			switch (instanceMigrationStatus)
			{
				case IM_MIGRATABLE:
				case IM_NOT_MIGRATABLE:
				{
					break;
				}

				case IM_MIGRATING:
				{
					msg = String.format(msg, method, nodeID, instanceID, "", instanceMigrationStatus.name());
					throw new InvalidInstanceStateException(instanceID, instanceMigrationStatus, msg);
				}

				// An unknown migration status is only logged and asserted, never thrown. With
				// assertions disabled, the check continues to the execution status.
				default:
				{
					logger.log(Level.WARNING, String.format(msg, method, nodeID, instanceID, " unknown", instanceMigrationStatus.name()));
					assert false;
					break;
				}
			}

			ProcessConstants.InstanceExecutionStatus instanceExecutionStatus = instanceStatus.getExecutionStatus();
			switch (instanceExecutionStatus)
			{
				case IE_RUNNING:
				{
					break garbage;
				}

				case IE_ABORTED:
				case IE_SOFTLY_ABORTED:
				case IE_FINISHED:
				case IE_SUSPENDED:
				case IE_SOFTLY_SUSPENDED:
				{
					msg = String.format(msg, method, nodeID, instanceID, "", instanceExecutionStatus.name());
					throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);
				}

				// An unknown execution status is logged and, with assertions disabled, treated
				// like a running instance.
				default:
				{
					logger.log(Level.WARNING, String.format(msg, method, nodeID, instanceID, " unknown", instanceExecutionStatus.name()));
					assert false;
					break garbage;
				}
			}
		}
	}

	/**
	 * Checks whether the given <code>EBPInstanceReference</code> matches the given
	 * <code>URI[]</code> and <code>Instance</code>.
	 *
	 * @param ebpInstanceReference
	 *            The EBP instance reference
	 * @param executionManagerURIs
	 *            The execution manager URIs
	 * @param instance
	 *            The instance
	 * @exception WrongExecutionManagerException
	 *                If the provided activity instance reference does not match
	 *                the provided execution manager URIs
	 * @exception IllegalArgumentException
	 *                If the provided activity instance reference does not match
	 *                the EBP instance reference of any activity in the provided
	 *                process instance
	 */
	public static void checkEBPInstanceReference(final EBPInstanceReference ebpInstanceReference,
		final URI[] executionManagerURIs, final Instance instance)
	{
		// The reference matches when any one of its execution manager URIs equals any given URI.
		// Null entries in the reference's list never match.
		if (!oneCommonElement(ebpInstanceReference.getExecutionManagerURIs(), executionManagerURIs))
		{
			throw new WrongExecutionManagerException(ebpInstanceReference.getExecutionManagerURIs(), executionManagerURIs);
		}

		// The reference must belong to this instance and name an existing node. A node without an
		// executable business process passes the type check.
		if (!ebpInstanceReference.getInstanceID().equals(instance.getID()))
		{
			String msg = String.format("The designated EBPInstanceReference '%s' does not match the designated instance-ID '%s'.",
				ebpInstanceReference, instance.getID());
			throw new IllegalArgumentException(msg);
		}

		int nodeID = ebpInstanceReference.getNodeID();
		Node node = instance.getTemplate().getNode(nodeID);
		if (node == null)
		{
			String msg = String.format(
				"The designated EBPInstanceReference '%s' does not reference a node in the instance-ID '%s'. The instance does not have a node with ID %s.",
				ebpInstanceReference, instance.getID(), nodeID);
			throw new IllegalArgumentException(msg);
		}

		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		if (ebp != null && ebpInstanceReference.getType() != ebp.getType())
		{
			String msg =
				String.format(
					"The designated EBPInstanceReference '%s' does not reference a node in the instance-ID '%s'."
					+ " The EBP type '%s' of node %s does not match the EBP type ID '%s' in the instance.",
					ebpInstanceReference, instance.getID(), ebpInstanceReference.getType(), nodeID, ebp.getType());
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Returns true if there is at least one common element in the two given
	 * arrays. The equals methods of these elements are used for comparison.
	 *
	 * @param array1
	 * @param array2
	 * @return Whether the two arrays have at least one common element
	 */
	private static boolean oneCommonElement(final Object[] array1, final Object[] array2)
	{
		// This is a nested scan costing O(n·m) equals calls. An empty array on either side gives
		// false.
		for (final Object object1 : array1)
		{
			for (final Object object2 : array2)
			{
				if (object1 != null && object1.equals(object2))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the given <code>EBPInstanceReference</code> may be
	 * activated.
	 *
	 * @param instance
	 *            The instance
	 * @param activity
	 *            The activity
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be activated because it is not in
	 *                the correct state.
	 */
	public static void checkActivityForActivation(final ExecutableInstance instance, final EBPInstanceReference activity,
		final Logger logger) throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot activate activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!",
					nodeID, activity.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		if (nodeState != ProcessConstants.NodeState.NS_ACTIVATED)
		{
			String msg =
				String.format(
					"The activity '%1$s' of instance '%2$s' should be in state ACTIVATED as this"
					+ " is the signalled state. But it is in state %3$s.", activity.getNodeID(), instance
					.getID(), nodeState.name());
			throw new InvalidActivityStateException(msg, nodeState);
		}
	}

	/**
	 * Checks whether an activity may be started.
	 *
	 * @param session
	 *            The session token representing the session of the considered user
	 * @param instance
	 *            The process instance owning the activity to start
	 * @param activity
	 *            The activity to start
	 * @param agent
	 *            The agent of the activity to start
	 * @param wa
	 *            a visitor for worklist access.
	 * @param svSysRole
	 *            Whether the SV sys role is allowed
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be started because it is not in the
	 *                correct state
	 * @exception WrongAgentException
	 *                If the activity cannot be started by the provided agent
	 */
	public static void checkActivityForStarting(final SessionToken session, final ExecutableInstance instance,
			final EBPInstanceReference activity, final QualifiedAgent agent, final WorklistAccess wa, final boolean svSysRole,
			final Logger logger) throws InvalidActivityStateException, WrongAgentException
	{
		final int nodeId = activity.getNodeID();
		final UUID instId = activity.getInstanceID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
		{
			String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s',"
				+ " because the activity is currently in iteration %s but not in %s!";
			msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		Node node = instance.getTemplate().getNode(nodeId);

		// check node state
		switch (nodeState)
		{
			case NS_ACTIVATED:
			{
				// When the session carries an AutoStartTime attribute, the worklist check is
				// skipped, so an automatic start needs no worklist entry.
				if (null != wa && null == session.getAdditionalAttributeValue("AutoStartTime"))
				{
					if (!wa.isOnWorklist(session, activity, agent) && !svSysRole)
					{
						String msg = "Cannot start activity at node '%s' of instance '%s'"
							+ " because the activity is currently in state %s and the requesting agent '%s'"
							+ " is not allowed to start the activity with SAR '%s'.";
						msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node.getStaffAssignmentRule());
						throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
					}
				}
				break;
			}
			case NS_SELECTED:
			{
				// A selected activity may be started only by the agent that selected it. The SV
				// sys role is not considered here.
				QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
				if (!agent.equals(expectedAgent))
				{
					String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s',"
						+ " because the caller (agentID = '%s', orgPositionID = '%s') does not match"
						+ " the selecting agent (agentID = '%s', orgPositionID = '%s')!";
					msg = String.format(msg, nodeId, instId, agent.getAgentID(), agent
						.getOrgPositionID(), expectedAgent.getAgentID(), expectedAgent
							.getOrgPositionID());
					throw new WrongAgentException(msg, expectedAgent, agent);
				}
				break;
			}
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = "Cannot start activity with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED or NS_SELECTED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				logger.log(Level.SEVERE, msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an activity may be resumed.
	 *
	 * @param session
	 *            The session token representing the session of the considered user
	 * @param instance
	 *            The process instance owning the activity to resume
	 * @param activity
	 *            The activity to resume
	 * @param agent
	 *            The agent executing this method.
	 * @param wa
	 *            a visitor for worklist access.
	 * @param svSysRole
	 *            Whether the SV sys role is allowed
	 * @param enquire
	 *            False if the check is performed from within a resume operation,
	 *            and true if the check is performed from within an enquire
	 *            operation.
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be resumed because it is not in the
	 *                correct state
	 * @exception WrongAgentException
	 *                If the activity cannot be resumed by the provided agent
	 */
	public static void checkActivityForResumingOrEnquiring(final SessionToken session, final ExecutableInstance instance,
			final EBPInstanceReference activity, final QualifiedAgent agent, final WorklistAccess wa, final boolean svSysRole,
			final Logger logger, final boolean enquire) throws InvalidActivityStateException, WrongAgentException
	{
		final String method = enquire ? "enquire activity" : "resume activity";

		final int nodeId = activity.getNodeID();
		final UUID instId = activity.getInstanceID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
		{
			String msg = "Cannot %s activity with ID = '%s' of instance with ID = '%s',"
				+ " because the activity is currently in iteration %s but not in %s!";
			msg = String.format(msg, method, nodeId, instId, instance.getNodeIteration(nodeId), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_SUSPENDED:
			{
				if (null != wa)
				{
					if (!wa.isOnWorklist(session, activity, agent) && !svSysRole)
					{
						QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
						String msg = "Cannot %s at node '%s' of instance '%s'"
							+ " because the activity is currently not assigned to the requesting agent '%s'.";
						msg = String.format(msg, method, nodeId, instId, agent);
						throw new WrongAgentException(msg, agent, expectedAgent);
					}
				}
				break;
			}
			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = "Cannot %s with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!";
				msg = String.format(msg, method, nodeId, instId, nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = "Cannot %s with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node  is in the unknown state '%s' but must be in state NS_SUSPENDED!";
				msg = String.format(msg, method, nodeId, instId, nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an enquiry may be replied
	 *
	 * @param instance
	 *            The process instance owning the enquiry activity that should be
	 *            replied
	 * @param activity
	 *            The activity in enquiry mode that should be replied
	 * @param agent
	 *            The agent of the enquiry activity
	 * @param svSysRole
	 *            Whether the SV sys role is allowed
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the enquiry cannot be replied because it is not in the
	 *                correct state
	 * @exception WrongAgentException
	 *                If the enquiry cannot be replied by the provided agent
	 */
	public static void checkActivityForReplyingEnquiry(final ExecutableInstance instance, final EBPInstanceReference activity,
			final QualifiedAgent agent, final boolean svSysRole, final Logger logger) throws InvalidActivityStateException, WrongAgentException
	{
		int nodeId = activity.getNodeID();
		UUID instId = activity.getInstanceID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);
		// Both enquiry lookups happen before the state switch. The node iteration is checked only
		// in the suspended states, not for NS_ENQUIRED.
		List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeId);
		int size = currentEnquiries.size();

		switch (nodeState)
		{
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			{
				// check node iteration
				if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
				{
					String msg = "Cannot reply enquiry for activity with ID = '%s' of instance with ID = '%s',"
							+ " because the activity is currently in iteration %s but not in %s!";
					msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity.getNodeIteration());
					throw new InvalidActivityStateException(msg);
				}

				// Suspended nodes count as in enquiry mode only while at least one current enquiry
				// exists.
				if (0 >= size)
				{
					String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
							+ " because the corresponding node must be in enquiry mode!";
					msg = String.format(msg, nodeId, instId);
					throw new InvalidActivityStateException(msg, nodeState);
				}

				// Only the most recent enquiry, the last list element, decides who may reply.
				Set<QualifiedAgent> recipients = currentEnquiries.get(size - 1).getRecipients();
				if (!recipients.contains(agent) && !svSysRole)
				{
					String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
							+ " because the actual agent is none of the enquiry recipients!";
					msg = String.format(msg, nodeId, instId);
					// This reports only the first recipient as the expected agent, and it assumes
					// the recipient set is non-empty.
					throw new WrongAgentException(msg, agent, recipients.iterator().next());
				}
				break;
			}
			case NS_ENQUIRED:
			{
				// There is no open enquiry. The node is enquired and its enquiry was already
				// replied, so only the originator of that replied enquiry passes, with no further
				// checks.
				if (0 >= size)
				{
					// check the originator of the replied enquiry
					Enquiry repliedEnquiry = instance.getRepliedEnquiry(nodeId);
					// The originator mismatch is tested before the null case. The null test below
					// still runs when no replied enquiry exists, because the first condition needs
					// a non-null enquiry.
					if (null != repliedEnquiry && !repliedEnquiry.getOriginator().equals(agent))
					{
						String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
								+ " because the actual agent is not the originator of the enquiry!";
						msg = String.format(msg, nodeId, instId);
						throw new InvalidActivityStateException(msg, nodeState);
					}

					if (null == repliedEnquiry)
					{
						String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
								+ " because the corresponding node has no enquiries!";
						msg = String.format(msg, nodeId, instId);
						throw new InvalidActivityStateException(msg, nodeState);
					}
					break; // nothing to do
				}

				// Unlike the suspended case, the SV sys role does not bypass the recipient check
				// here.
				Set<QualifiedAgent> recipients = currentEnquiries.get(size - 1).getRecipients();
				if (!recipients.contains(agent))
				{
					String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
							+ " because the actual agent is none of the enquiry recipients!";
					msg = String.format(msg, nodeId, instId);
					throw new WrongAgentException(msg, agent, recipients.iterator().next());
				}
				break;
			}
			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			{
				String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in state '%s' but must be in state NS_SUSPENDED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = "Cannot reply enquiry with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in the unknown state '%s' but must be in state NS_SUSPENDED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an Activity may be selected.
	 *
	 * @param session
	 *            The session token representing the session of the considered user
	 * @param instance
	 *            The process instance owning the activity to select
	 * @param activity
	 *            The activity to select
	 * @param agent
	 *            The agent of the activity to select
	 * @param wa
	 *            a visitor for worklist access.
	 * @param svSysRole
	 *            Whether the SV sys role is allowed
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be selected because it is not in the
	 *                correct state
	 * @exception WrongAgentException
	 *                If the activity cannot be selected by the provided agent
	 */
	public static void checkActivityForSelection(final SessionToken session, final ExecutableInstance instance,
			final EBPInstanceReference activity, final QualifiedAgent agent, final WorklistAccess wa, final boolean svSysRole,
			final Logger logger) throws InvalidActivityStateException, WrongAgentException
	{
		final int nodeId = activity.getNodeID();
		final UUID instId = activity.getInstanceID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
		{
			String msg =
				"Cannot select activity with ID = '%s' of instance with ID = '%s',"
				+ " because the activity is currently in iteration %s but not in %s!";
			msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		Node node = instance.getTemplate().getNode(nodeId);

		// check node state
		switch (nodeState)
		{
			case NS_ACTIVATED:
			{
				if (null != wa)
				{
					if (!wa.isOnWorklist(session, activity, agent) && !svSysRole)
					{
						String msg = "Cannot select activity at node '%s' of instance '%s'"
							+ " because the activity is currently in state %s and the requesting agent '%s'"
							+ " is not allowed to select/start the activity with SAR '%s'.";
						msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node.getStaffAssignmentRule());
						throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
					}
				}
				break;
			}
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg =
					"Cannot select activity with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in state '%s' but must be in state NS_ACTIVATED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg =
					"Cannot select activity with ID = '%s' of instance with ID = '%s',"
					+ " because the corresponding node is in the unknown state '%s' but must be in state NS_ACTIVATED!";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an activity may be deselected
	 *
	 * @param instance
	 *            The process instance owning the activity to deselect
	 * @param activity
	 *            The activity to deselect
	 * @param agent
	 *            The agent of the activity to select
	 * @param svSysRole
	 *            Whether the SV sys role is allowed
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be deselected because it is not in one
	 *                of the correct states
	 * @exception WrongAgentException
	 *                If the provided agent does not match the agent of the
	 *                activity
	 */
	public static void checkActivityForDeselection(final ExecutableInstance instance, final EBPInstanceReference activity,
			final QualifiedAgent agent, final boolean svSysRole, final Logger logger) throws InvalidActivityStateException, WrongAgentException
	{
		final int nodeId = activity.getNodeID();

		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
		{
			String msg =
				String.format(
					"Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeId, activity
					.getInstanceID(), instance.getNodeIteration(nodeId), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_SELECTED:
			case NS_SELECTED_SUPPR:
			{
				break;
			}
			case NS_ACTIVATED:
			case NS_ACTIVATED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg =
					String.format(
						"Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in state '%s' but must be in state NS_SELECTED!", activity
							.getNodeID(), activity.getInstanceID(), nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg =
					String.format(
						"Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s' but must be in state NS_SELECTED!", activity
							.getNodeID(), activity.getInstanceID(), nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}

		// check agent
		if (!agent.equals(instance.getPerformingAgent(nodeId)) && !svSysRole)
		{
			QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);
			String msg =
				"Cannot deselect activity with ID = '%s' of instance with ID = '%s',"
				+ " because the caller (agentID = '%s', orgPositionID = '%s') does not match"
				+ " the agent (agentID = '%s', orgPositionID = '%s') expected!";
			msg =
				String
					.format(msg, activity.getNodeID(), activity.getInstanceID(), agent.getAgentID(), agent
						.getOrgPositionID(), expectedAgent.getAgentID(), expectedAgent.getOrgPositionID());
			throw new WrongAgentException(msg, expectedAgent, agent);
		}

		// OK
		return;
	}

	/**
	 * Checks whether an activity may be finished
	 *
	 * @param session
	 *            The session representing the session id of the user that has
	 *            invoked the operation.
	 * @param instance
	 *            The process instance owning the activity to finish.
	 * @param activity
	 *            The activity to finish.
	 * @param registry
	 *            The registry.
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be finished because it is not in the
	 *                correct state.
	 */
	public static void checkActivityForFinishing(final SessionToken session, final ExecutableInstance instance,
		final EBPInstanceReference activity, final Logger logger, final Registry registry)
	throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot finish activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_RUNNING:
			{
				break;
			}

			// This block deliberately has no break. If every subprocess instance is finished, or
			// its service is unknown, control falls through into the throwing block below. An
			// empty subprocess list therefore also rejects the finish.
			case NS_SUSPENDED:
			case NS_FAILED:
			{
				// may be finished as long as one of the subprocesses is not finished
				for (final UUID subprocess : instance.getNodeLWPInstanceID(activity.getNodeID()))
				{
					try
					{
						URI[] processManagerURI = registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class)
							.getProcessManager(session, subprocess);
						InstanceManager instanceManager = registry.getService(session, processManagerURI, ProcessManager.class)
							.getInstanceManager();
						InstanceStatus status = instanceManager.getInstanceStatus(session, subprocess);
						if (status.getExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_FINISHED)
						{
							return;
						}
					}
					catch (final ServiceNotKnownException s)
					{
						// unknown service: continue with the next subprocess
					}
				}
				// all subprocesses finished: the activity cannot be finished
			}

			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SUSPENDED_SUPPR:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = String.format("Cannot finish the activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in state '%s' but must be in state NS_RUNNING!",
						nodeID, activity.getInstanceID(), nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = String.format("Cannot finish the activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!",
						nodeID, activity.getInstanceID(), nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * This only verifies that the reference's node iteration is current. Any node state is
	 * accepted for failing.
	 */
	public static void checkActivityForFailing(final ExecutableInstance instance, final EBPInstanceReference activity, final Logger logger)
	throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot fail activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}
	}

	/**
	 * Checks whether the provided activity is running.
	 *
	 * @param instance
	 *            The provided activity's instance
	 * @param activity
	 *            The provided activity
	 * @param agent
	 *            The provided agent
	 * @param logger
	 * @throws InvalidActivityStateException
	 *             If the provided activity is not running
	 */
	public static void checkActivityForSoftReset(final ExecutableInstance instance, final EBPInstanceReference activity, final QualifiedAgent agent, final Logger logger) throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot soft reset activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_RUNNING:
			{
				break;
			}

			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = String.format("Cannot soft reset the activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in state '%s' but must be in state NS_RUNNING!",
						nodeID, activity.getInstanceID(), nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = String.format("Cannot soft reset the activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s' but must be in state NS_RUNNING!",
						nodeID, activity.getInstanceID(), nodeState.name());
				logger.severe(msg);
				// This default case has no break, but it is the last case, so control simply
				// leaves the switch.
				assert false;
			}
		}
	}

	/**
	 * Checks whether an activity may be suspended
	 *
	 * @param instance The process instance owning the activity
	 * @param activity The activity that shall be suspended
	 * @param logger
	 * @param checkEBP Whether it shall be verified whether the node contains an {@link ExecutableBusinessProcess}
	 * @exception InvalidActivityStateException If the activity cannot be suspended because it is not in the correct state
	 * @throws IllegalArgumentException If the given activity reference does not match the given instance
	 */
	public static void checkActivityForSuspension(final Instance instance, final EBPInstanceReference activity, final Logger logger, final boolean checkEBP)
	throws InvalidActivityStateException, IllegalArgumentException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// The suspensible check runs before the iteration check, so a non-suspensible node is
		// reported as such even for a stale iteration. This assumes the node exists in the
		// template.
		if (checkEBP)
		{
			// check whether the node is suspensible
			ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();
			if (ebp != null)
			{
				if (!ebp.getExecutionControlProperties().isSuspensible())
				{
					String msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
																																						 + " because this activity is not suspensible!",
																																						 activity.getNodeID(), activity.getInstanceID());
					throw new InvalidActivityStateException(msg, nodeState);
				}
			}
		}

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// ... and node state
		switch (nodeState)
		{
			case NS_RUNNING:
			{
				break;
			}

			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
						+ " because this activity is not in state NS_RUNNING!",
						nodeID, activity.getInstanceID());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = String.format("Cannot suspend activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s'!",
						nodeID, activity.getInstanceID(), nodeState.name());
				logger.log(Level.SEVERE, msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether the execution context for an activity instance may be
	 * retrieved.
	 *
	 * @param session The session identifying the session of the considered user
	 * @param instance The process instance owning the activity to retrieve the
	 *            execution context for
	 * @param activity The activity to retrieve the execution context for
	 * @param agent The agent that wants to retrieve the execution context
	 * @param wa A visitor for worklist access
	 * @param svSysRole Whether the SV sys role is allowed
	 * @param ignoreAssignmentForGrouped <code>true</code> if the check should
	 *        not be applied for grouped activities
	 * @param logger
	 * @throws InvalidActivityStateException If the execution context of the
	 *             activity cannot be retrieved because the activity is in a
	 *             different state
	 * @throws WrongAgentException If the execution context of the activity cannot
	 *             be retrieved by the provided agent
	 */
	public static void checkActivityForRetrievingContext(final SessionToken session, final ExecutableInstance instance,
			final EBPInstanceReference activity, final QualifiedAgent agent, final WorklistAccess wa, final boolean svSysRole,
			final boolean ignoreAssignmentForGrouped, final Logger logger) throws InvalidActivityStateException, WrongAgentException
	{
		int nodeId = activity.getNodeID();
		UUID instId = activity.getInstanceID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeId);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeId))
		{
			String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s',"
			+ " because the activity is currently in iteration %s but not in %s!";
			msg = String.format(msg, nodeId, instId, instance.getNodeIteration(nodeId), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		Node node = instance.getTemplate().getNode(nodeId);
		// This is true only when the caller asked to ignore assignment for grouped nodes and the
		// node actually has a group name.
		boolean isGrouped = ignoreAssignmentForGrouped && StringTools.hasValue(node.getGroupName());

		switch (nodeState)
		{
			case NS_ACTIVATED:
			case NS_ENQUIRED:
			{
				// Access is granted when there is no worklist visitor, when the node is grouped
				// and grouping is to be ignored, when the item is on the agent's worklist, or when
				// the SV sys role is allowed. The worklist is queried only if the earlier
				// conditions fail.
				if (null == wa || isGrouped || wa.isOnWorklist(session, activity, agent) || svSysRole)
				{
					break;
				}

				String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s'"
				+ " because the activity is currently in state %s and the requesting agent '%s'"
				+ " is not allowed to start the activity with SAR '%s'.";
				msg = String.format(msg, nodeId, instId, nodeState.name(), agent, node.getStaffAssignmentRule());
				throw new WrongAgentException(msg, agent, node.getStaffAssignmentRule());
			}
			// A grouped node in NS_SUSPENDED skips the agent check entirely. A non-grouped one
			// falls through into the same worklist check as NS_SELECTED and NS_RUNNING.
			case NS_SUSPENDED:
			{
				if (isGrouped)
				{
					break;
				}
				// continue with next block
			}
			case NS_SELECTED:
			case NS_RUNNING:
			{
				QualifiedAgent expectedAgent = instance.getPerformingAgent(nodeId);

				if (null == wa || wa.isOnWorklist(session, activity, agent) || svSysRole)
				{
					break;
				}

				String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s'"
				+ ", because the activity is currently not assigned to the requesting agent '%s'.";
				msg = String.format(msg, nodeId, instId, agent);
				throw new WrongAgentException(msg, agent, expectedAgent);
			}
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			{
				String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s'"
				+ ", because the activity is currently in state %s but must be in state NS_ACTIVATED, NS_SELECTED, NS_RUNNING, NS_SUSPENDED or NS_ENQUIRED.";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = "Cannot retrieve the execution context of activity at node '%s' of instance '%s'"
				+ ", because the corresponding done is in the unknown state %s but must be in state NS_ACTIVATED, NS_SELECTED, NS_RUNNING, NS_SUSPENDED or NS_ENQUIRED.";
				msg = String.format(msg, nodeId, instId, nodeState.name());
				logger.severe(msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an activity may be aborted
	 *
	 * @param instance
	 *            The process instance owning the activity to abort
	 * @param activity
	 *            The activity to abort
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be aborted because it is not in the
	 *                correct state
	 */
	public static void checkActivityForAbortion(final Instance instance, final EBPInstanceReference activity, final Logger logger)
	throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot abort activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			{
				break;
			}
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = String.format("Cannot abort activity with ID = '%s' of instance with ID = '%s',"
						+ " because this activity is already terminated!", activity
						.getNodeID(), activity.getInstanceID());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = String.format("Cannot abort activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s'!",
						activity.getNodeID(), activity.getInstanceID(), nodeState.name());
				logger.log(Level.SEVERE, msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an activity may be reset.
	 *
	 * @param instance
	 *            The process instance owning the activity to reset
	 * @param activity
	 *            The activity to reset
	 * @param logger
	 * @param checkEBP Whether it shall be verified whether the node contains an {@link ExecutableBusinessProcess}
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be reset because it is not in the
	 *                correct state
	 */
	public static void checkActivityForHardReset(final Instance instance, final EBPInstanceReference activity, final Logger logger, final boolean checkEBP) throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// The resettable check is done first, before the iteration and state checks. A node
		// without an executable business process is never rejected here.
		if (checkEBP)
		{
			ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();
			if (ebp != null)
			{
				// check whether the node is resettable
				if (!ebp.getExecutionControlProperties().isResettable())
				{
					String msg = String.format("Cannot hard reset activity with ID = '%s' of instance with ID = '%s',"
																																		 + " because this activity is not resettable!",
																																		 activity.getNodeID(), activity.getInstanceID());
					throw new InvalidActivityStateException(msg, nodeState);
				}
			}

		}

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg =
				String.format(
					"Cannot hard reset activity with ID = '%s' of instance with ID = '%s',"
					+ " because the activity is currently in iteration %s but not in %s!", nodeID, activity
					.getInstanceID(), instance.getNodeIteration(nodeID), activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		switch (nodeState)
		{
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			{
				break;
			}
			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				String msg = String.format("Cannot reset activity with ID = '%s' of instance with ID = '%s',"
						+ " because this activity is in state '%s'!",
						activity.getNodeID(), activity.getInstanceID(), nodeState.name());
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = String.format("Cannot reset activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s'!",
						activity.getNodeID(), activity.getInstanceID(), nodeState.name());
				logger.log(Level.SEVERE, msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Checks whether an activity may be reset
	 *
	 * @param instance
	 *            The process instance owning the activity to reset
	 * @param activity
	 *            The activity to reset
	 * @param logger
	 * @exception InvalidActivityStateException
	 *                If the activity cannot be reset because it is not in the
	 *                correct state
	 */
	public static void checkActivityAfterReset(final Instance instance, final EBPInstanceReference activity, final Logger logger)
	throws InvalidActivityStateException
	{
		int nodeID = activity.getNodeID();
		ProcessConstants.NodeState nodeState = instance.getNodeState(nodeID);

		// check node iteration
		if (activity.getNodeIteration() != instance.getNodeIteration(nodeID))
		{
			String msg = "Cannot hard reset activity with ID = '%s' of instance with ID = '%s',"
				+ " because the activity is currently in iteration %s but not in %s!";
			msg = String.format(msg, nodeID, activity.getInstanceID(), instance.getNodeIteration(nodeID),
				activity.getNodeIteration());
			throw new InvalidActivityStateException(msg);
		}

		// check node state
		String cause = null;
		// Most non-running states that allow a reset break out here. NS_RUNNING needs an extra
		// test, and every state in the second group falls through to the throwing block with cause
		// still null, so it reports the plain state.
		switch (nodeState)
		{
			case NS_ACTIVATED:
			case NS_ACTIVATED_SUPPR:
			case NS_NOT_ACTIVATED:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			case NS_FAILED:
			{
				break;
			}
			// This case has no braces on purpose. A running plain activity (type isActivity) skips
			// the inner block and falls through to the throw. A running subprocess activity with
			// no subprocess instances breaks out and is accepted. One with subprocess instances
			// sets cause and then falls through to the throw.
			case NS_RUNNING:
				// a running subprocess activity is fine as long as it has no subprocess instances
				if (!activity.getType().isActivity())
				{
					List<UUID> subs = instance.getNodeLWPInstanceID(nodeID);
					if (!subs.isEmpty())
					{
						StringBuilder c = new StringBuilder();
						c.append("subprocess activity has the following subprocess ");
						c.append("instances that may still be running: ");
						for (UUID uuid : instance.getNodeLWPInstanceID(nodeID))
						{
							c.append(uuid);
							c.append(", ");
						}
						// This removes the trailing ", " left by the last loop pass. The list is
						// non-empty here, so at least two characters always exist to delete. For
						// example "a, b, " becomes "a, b".
						c.delete(c.length() - 2, c.length());
						cause = c.toString();
					}
					else
					{
						break;
					}
				}
			case NS_SELECTED:
			case NS_SELECTED_SUPPR:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				// if the cause is null, this means that the current node state does not allow a reset
				// otherwise the cause must have been set in the corresponding case block
				if (cause == null)
				{
					cause = "activity is in state '%s'!";
					cause = String.format(cause, nodeState.name());
				}

				String msg = "Cannot reset %sactivity with ID = '%s' of instance with ID = '%s',"
						+ " because this %s";
				msg = String.format(msg, (activity.getType().isActivity() ? "" : "subprocess "), activity.getNodeID(), activity
						.getInstanceID(), cause);
				throw new InvalidActivityStateException(msg, nodeState);
			}
			default:
			{
				String msg = "Cannot reset activity with ID = '%s' of instance with ID = '%s',"
						+ " because the corresponding node is in the unknown state '%s'!";
				msg = String.format(msg, activity.getNodeID(), activity.getInstanceID(), nodeState.name());
				logger.log(Level.SEVERE, msg);
				assert false;
				break;
			}
		}
	}

	/**
	 * Converts the given <code>LockException</code> to an
	 * <code>InternalServiceException</code>.
	 *
	 * @param cause
	 *            The LockException
	 * @param method
	 *            The name of the method calling this one
	 * @param nodeID
	 *            The ID of the activity's node that should be started/finished
	 * @param instanceID
	 *            The ID of the activity's instance
	 * @return The converted LockException
	 */
	public static InternalServiceException wrapLockException(final LockException cause, final String method, final int nodeID, final UUID instanceID)
	{
		// The method name fills the first slot, so the caller passes an action phrase, for example
		// "start activity".
		String msg =
			String.format(
				"Cannot '%s' with ID = '%s' of instance with  ID = '%s', because cannot get a lock for the instance!", method,
				nodeID, instanceID);
		return new InternalServiceException(msg, cause);
	}

	/**
	 * Fires the property changes that need to be sent to the update manager service
	 * after the state of a node in the given instance changes.
	 *
	 * @param updateManager The update manager
	 * @param activity the activity for which the state has changed
	 * @param instance The instance of the given activity
	 * @param newNodeState The new state of the node corresponding to the activity
	 * @param logger
	 */
	public static void fireActivityStateChanged(final UpdateManager updateManager, final EBPInstanceReference activity,
		final Instance instance, final ProcessConstants.NodeState newNodeState, final Logger logger)
	{
		Template template = instance.getTemplate();
		int nodeID = activity.getNodeID();
		Node node = template.getNode(nodeID);

		// The node-state change and the activity-state change are always queued. Edges and written
		// data elements are added only for states in which the node has ended or been reset.
		updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_STATE);
		updateManager.firePropertyChange(activity, "ActivityState", newNodeState);

		switch (newNodeState)
		{
			case NS_ACTIVATED:
			case NS_SELECTED:
			case NS_ACTIVATED_SUPPR:
			case NS_SELECTED_SUPPR:
			case NS_RUNNING:
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
			{
				break;
			}
			case NS_NOT_ACTIVATED:
			case NS_FAILED:
			case NS_SKIPPED:
			case NS_COMPLETED:
			case NS_ENQUIRED:
			{
				// signal the state changes of the outgoing control and sync edges
				for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL))
				{
					updateManager.firePropertyChange(template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL),
						UpdateManager.EdgeProperties.EDGE_STATE);
				}

				for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC))
				{
					updateManager.firePropertyChange(template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_SYNC),
						UpdateManager.EdgeProperties.EDGE_STATE);
				}

				// signal the data elements written by the node
				int[] writtenDataElements = template.getDataElementsForNode(nodeID, ActivityConstants.AccessType.WRITE);
				for (int dataElementID : writtenDataElements)
				{
					updateManager.firePropertyChange(template.getDataElement(dataElementID),
						UpdateManager.DataElementProperties.DE_NAME);
				}
				break;
			}
			default:
			{
				String errorMsg =
					String.format("The new node state '%s' of node '%s' belonging to instance '%s' is unknown "
						+ "to the 'fireActivityStateChanged'-method!", newNodeState.name(), activity
							.getNodeID(), activity.getInstanceID());
				logger.log(Level.SEVERE, errorMsg);
				assert false;
				break;
			}
		}

		// Queued changes are sent once at the end, including after an unknown state.
		updateManager.sendPropertyChanges();
	}

	/**
	 * Creates an instance of {@link ExecutableBusinessProcessInstance} for the node referenced by the given
	 * {@link EBPInstanceReference}.
	 * @throws IllegalArgumentException If the sub type of the node's {@link ExecutableBusinessProcess} is unknown
	 */
	public static ExecutableBusinessProcessInstance setUpEBPInstance(final SessionToken session, final EBPInstanceReference activityRef, final Instance instance,
			final ADEPT2DefaultComponentFactory adept2DefaultComponentFactory, final ExecutionFactory executionFactory, final ParameterDataContext dataContext,
			final InputDataContainer nodeDataContainer, final ModelViewerProvider pluginRegistry, final SystemDataFormatterFactory formatterFactory)
	{
		return setUpEBPInstance(session, activityRef, instance, adept2DefaultComponentFactory, executionFactory, dataContext, nodeDataContainer,
			pluginRegistry, formatterFactory, false, false, false);
	}

	/**
	 * Creates an instance of {@link ExecutableBusinessProcessInstance} for the node referenced by the given
	 * {@link EBPInstanceReference}.
	 * @throws IllegalArgumentException If the sub type of the node's {@link ExecutableBusinessProcess} is unknown
	 */
	public static ExecutableBusinessProcessInstance setUpEBPInstance(final SessionToken session, final EBPInstanceReference activityRef, final Instance instance,
			final ADEPT2DefaultComponentFactory adept2DefaultComponentFactory, final ExecutionFactory executionFactory, final ParameterDataContext dataContext,
			final InputDataContainer nodeDataContainer, final ModelViewerProvider pluginRegistry, final SystemDataFormatterFactory formatterFactory,
			final boolean forExecution, final boolean viewOnly, final boolean manualDecisionSelection)
	{
		Template template = instance.getTemplate();
		Node node = template.getNode(activityRef.getNodeID());
		// The node is wrapped so that parameter references resolve against the node's data
		// container before any of its data is read.
		node = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, session, pluginRegistry, formatterFactory);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

		Map<String, String> translationAttributes = new HashMap<>();

		// get template attributes
		PluginData pluginData = template.getPluginData("ProcessLocalisation");
		if (pluginData != null)
		{
			for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet())
			{
				String key = entry.getKey();
				// Only "Name." keys are taken and renamed by prefix. For example "Name.de" becomes
				// "ProcessTemplateName.de", and the dot and suffix are kept.
				if (key.startsWith("Name."))
				{
					StringBuilder sb = new StringBuilder(key);
					sb.replace(0, "Name".length(), "ProcessTemplateName");
					key = sb.toString();

					translationAttributes.put(key, entry.getValue());
				}
			}
		}

		// get instance attributes
		// (If the translation data for the instance and its template contain
		// the same key, the value from the instance will be used!)
		pluginData = instance.getPluginData("ProcessLocalisation");
		if (pluginData != null)
		{
			for (Map.Entry<String, String> entry : pluginData.getPluginData().entrySet())
			{
				String key = entry.getKey();
				if (key.startsWith("Name."))
				{
					StringBuilder sb = new StringBuilder(key);
					sb.replace(0, "Name".length(), "ProcessInstanceName");
					key = sb.toString();

					translationAttributes.put(key, entry.getValue());
				}
			}
		}

		// get node attributes
		// (If the translation data for the node and its template
		// or instance contain the same key,
		// the value from the node will be used!)
		pluginData = node.getPluginData("ProcessLocalisation");
		if (pluginData != null)
		{
			// Node keys are copied unchanged and overwrite earlier entries with the same key.
			translationAttributes.putAll(pluginData.getPluginData());
		}

		PluginData translationData;
		// An empty map is replaced with null, so no localisation plugin is added to the instance.
		if (translationAttributes.size() > 0)
		{
			translationData = new DefaultPluginData("ProcessLocalisation", translationAttributes);
		}
		else
		{
			translationData = null;
		}

		Map<String, String> addUserAttrs;
		// Outside execution, the node-specific "AutoStartTime.<nodeID>" instance attribute is
		// exposed under the plain key "AutoStartTime". For example "AutoStartTime.7" is exposed
		// for node 7.
		if (!forExecution)
		{
			// provide the automatic start time of the node
			addUserAttrs = new HashMap<>();
			String key = String.format("%s.%s", "AutoStartTime", activityRef.getNodeID());
			String value = instance.getUserAttributeValue(key);
			if (value != null)
			{
				addUserAttrs.put("AutoStartTime", value);
			}
		}
		else
		{
			addUserAttrs = Collections.emptyMap();
		}

		ExecutableBusinessProcessInstance ebpInstance;
		// A node without an executable business process gets a start, end or dummy instance. The
		// view-only flag and the extra user attributes do not apply to these.
		if (ebp == null)
		{
			if (node.equals(template.getStartNode()))
			{
				// get start activity instance
				ebpInstance = adept2DefaultComponentFactory.getStartActivityInstance(template, node, dataContext, instance.getName());
			}
			else if (node.equals(template.getEndNode()))
			{
				// get end activity instance
				ebpInstance = adept2DefaultComponentFactory.getEndActivityInstance(template, node, dataContext, instance.getName());
			}
			else
			{
				// get dummy activity instance
				ebpInstance = adept2DefaultComponentFactory.getDummyActivityInstance(template, node, dataContext, instance.getName(),
																											translationData);
			}
		}
		else if (manualDecisionSelection)
		{
			ebpInstance = adept2DefaultComponentFactory.getDummyDecisionActivityInstance(template, node, dataContext, instance.getName(),
																														 translationData);
		}
		else
		{
			ebpInstance =
				getEBPInstance(node, executionFactory, dataContext, instance.getName(), template.getProcessType(),
															template.getVersion(), template.getName(), translationData, viewOnly, addUserAttrs);
		}
		return ebpInstance;
	}

	/**
	 * Returns the delay of the termination signals sent,
	 * or <code>0</code> if no delay is given, or <code>-1</code> if the user attribute for the delay could not be resolved.
	 * @param session The session
	 * @return The delay of the termination signals sent,
	 * 				 or <code>0</code> if no delay is given, or <code>-1</code> if the user attribute for the delay could not be resolved.
	 */
	public static long getTerminationSignalDelay(final SessionToken session)
	{
		// A missing attribute gives 0. Unparsable text such as "abc" gives -1, and "250" gives
		// 250.
		long ret = 0;
		String userAtt = session.getAdditionalAttributeValue("TerminationSignalDelay");
		if (userAtt != null)
		{
			try
			{
				ret = Long.parseLong(userAtt);
			}
			catch (NumberFormatException nfe)
			{
				ret = -1;
			}
		}
		return ret;
	}
}
