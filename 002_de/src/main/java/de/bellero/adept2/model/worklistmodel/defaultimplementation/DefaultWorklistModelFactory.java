/*
 * Builds the default implementations behind WorklistModelFactory: internal, administrative and
 * client work items, individual settings, delegations, worklists, revisions, updates, update
 * configurations and process instance references. Most methods forward their arguments to a single
 * constructor. Some first replace a null collection with an empty one, while others pass nulls
 * through, so whether a created object can see null depends on the method. Both
 * createInternalWorklist overloads hand this factory itself to the new worklist. The pull and push
 * configuration methods are fixed presets of the general createWorklistConfiguration.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of the {@link WorklistModelFactory}, the model factory
 * "WorklistModelFactory".
 */
public class DefaultWorklistModelFactory extends DefaultCommonModelFactory implements WorklistModelFactory
{
	/**
	 * @param configuration the configuration of the model factory
	 */
	public DefaultWorklistModelFactory(org.apache.commons.configuration2.Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, String staffAssignmentRule,
			WorklistItemState state, boolean suppressed, UUID[] worklistIds, UUID[] availableStateWorklistIds,
			Set<IndividualWorklistItemSettings> itemSettings, int priority, long complexity, long activationDate,
			long assignmentDate, QualifiedAgent assignedAgent, long escalationDate, long dueDate,
			int currentEscalationLevel, String escalationHandlingProcedureId, int delegationLevel,
			String delegationHandlingProcedureId, List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry,
			List<Enquiry> enquiries, String distributionHandlingProcedureId, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			Map<UUID, Set<QualifiedAgent>> substitutionOriginators)
	{
		// The constructor's parameter order differs from this method's: staffAssignmentRule moves
		// ahead of activityReference, and dueDate ahead of escalationDate. Arguments must
		// therefore be matched by name, not position. A null worklistIds, itemSettings,
		// delegations or enquiries becomes an empty array, HashSet or ArrayList, whereas
		// availableStateWorklistIds, the maps and substitutionOriginators pass through unchanged.
		return new DefaultInternalWorklistItem(id, title, description, staffAssignmentRule, activityReference, iconId,
				groupId, priority, dueDate, escalationDate, state, suppressed, assignedAgent, currentEscalationLevel,
				null == worklistIds ? new UUID[0] : worklistIds, availableStateWorklistIds,
				null == itemSettings ? new HashSet<>() : itemSettings, escalationHandlingProcedureId,
				distributionHandlingProcedureId, delegationHandlingProcedureId, activationDate, assignmentDate,
				complexity, delegationLevel, null == delegations ? new ArrayList<>() : delegations, repliedEnquiry,
				null == enquiries ? new ArrayList<>() : enquiries, parameterDataContext, processType,
				processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas,
				userAttributes, substitutionOriginators);
	}

	@Override
	public AdministrativeWorklistItem createAdministrativeWorklistItem(UUID id, UUID[] worklistIds, String title,
			String description, ActivityReference activityReference, UUID iconId, UUID groupId, int priority,
			long escalationDate, long dueDate, WorklistItemState state, QualifiedAgent assignedAgent,
			int currentEscalationLevel, String escalationHandlingProcedureId, String distributionHandlingProcedureId,
			String staffAssignmentRule, long activationDate, long assignmentDate, long complexity,
			int currentDelegationLevel, List<WorklistItem.Delegation> delegationHistory,
			String delegationHandlingProcedureId, Enquiry repliedEnquiry, List<Enquiry> enquiryStack,
			String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
			ParameterDataContext attachedDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// Unlike createInternalWorklistItem, no empty defaults are applied here: a null
		// worklistIds, delegationHistory or enquiryStack reaches DefaultAdministrativeWorklistItem
		// as null.
		return new DefaultAdministrativeWorklistItem(id, worklistIds, title, description, activityReference, iconId,
				groupId, priority, escalationDate, dueDate, state, assignedAgent, currentEscalationLevel,
				escalationHandlingProcedureId, distributionHandlingProcedureId, staffAssignmentRule, activationDate,
				assignmentDate, complexity, currentDelegationLevel, delegationHistory, delegationHandlingProcedureId,
				repliedEnquiry, enquiryStack, processType, processTemplateVersion, processTemplateName,
				processInstanceName, attachedDataContext, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ClientWorklistItem createClientWorklistItem(UUID id, UUID worklistId, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, WorklistItemState state, int priority,
			long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent,
			long escalationDate, long dueDate, int currentEscalationLevel, int currentDelegationLevel,
			WorklistItem.Delegation currentDelegation, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
			String individualTitle, String individualDescription, int individualPriority, long individualEscalationDate,
			long individualDueDate, String individualEscalationHandlingProcedureId, long resubmissionDate,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, Set<String>> individualSupportedPlugins, Map<String, PluginData> individualPluginDatas,
			Map<String, String> userAttributes, Map<String, String> individualUserAttributes,
			Set<QualifiedAgent> substitutedFrom)
	{
		// Every argument, including nulls, is passed on unchanged and in the order received; the
		// individual* values travel next to the shared item values.
		return new DefaultClientWorklistItem(id, worklistId, title, description, activityReference, iconId, groupId,
				state, priority, complexity, activationDate, assignmentDate, assignedAgent, escalationDate, dueDate,
				currentEscalationLevel, currentDelegationLevel, currentDelegation, currentEnquiry, repliedEnquiry,
				processType, processTemplateVersion, processTemplateName, processInstanceName, individualTitle,
				individualDescription, individualPriority, individualEscalationDate, individualDueDate,
				individualEscalationHandlingProcedureId, resubmissionDate, supportedPlugins, pluginDatas,
				individualSupportedPlugins, individualPluginDatas, userAttributes, individualUserAttributes,
				substitutedFrom);
	}

	@Override
	public ClientWorklistItem createClientWorklistItem(UUID worklistId, InternalWorklistItem item,
			IndividualWorklistItemSettings settings, Set<QualifiedAgent> substitutedFrom)
	{
		// Builds the client item from an internal item and one worklist's settings instead of from
		// single values.
		return new DefaultClientWorklistItem(worklistId, item, settings, substitutedFrom);
	}

	@Override
	public IndividualWorklistItemSettings createIndividualWorklistItemSettings(UUID worklistId, String title,
			String description, long escalationDate, long dueDate, String escalationHandlingProcedureId, int priority,
			long resubmissionDate, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		return new DefaultIndividualWorklistItemSettings(worklistId, title, description, escalationDate, dueDate,
				escalationHandlingProcedureId, priority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public WorklistItem.Delegation createDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients,
			String comment)
	{
		// A null recipient set becomes an empty HashSet, so DefaultDelegation receives a set
		// rather than null.
		return new DefaultInternalWorklistItem.DefaultDelegation(delegator,
				null == recipients ? new HashSet<>() : recipients, comment);
	}

	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID id, long nextClientWorklistId,
			QualifiedAgent agent, long revision, List<InternalWorklistItem> items, String substitutionRule,
			long absenceFrom, long absenceTo, Map<String, String> userAttributes)
	{
		// Passes this factory to the worklist together with its data.
		return new DefaultInternalWorklist(this, id, nextClientWorklistId, agent, revision, items, substitutionRule,
				absenceFrom, absenceTo, userAttributes);
	}

	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID id, long nextClientWorklistId,
			QualifiedAgent agent, long revision, List<InternalWorklistItem> items, String substitutionRule,
			long absenceFrom, long absenceTo, Map<String, String> userAttributes,
			Map<Long, ClientWorklist> updateableClientWorklists)
	{
		// Same as the overload above, plus the map of updateable client worklists keyed by Long.
		return new DefaultInternalWorklist(this, id, nextClientWorklistId, agent, revision, items, substitutionRule,
				absenceFrom, absenceTo, userAttributes, updateableClientWorklists);
	}

	@Override
	public Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(UUID id, QualifiedAgent agent,
			List<AdministrativeWorklistItem> items, WorklistRevision revision, Map<String, String> userAttributes)
	{
		// The revision is split into its initialisation date and update count, so revision must
		// not be null or a NullPointerException follows; a null items list becomes an empty
		// ArrayList.
		return new DefaultWorklist<>(id, agent, null == items ? new ArrayList<>() : items,
				revision.getInitialisationDate(), revision.getUpdateCount(), userAttributes);
	}

	@Override
	public ClientWorklist createClientWorklist(UUID worklistId, long clientWorklistId, QualifiedAgent agent,
			long initialisationDate, long revision, WorklistUpdateConfiguration configuration,
			Map<String, String> userAttributes)
	{
		// The constructor takes configuration before initialisationDate and revision, which is a
		// different order from this method's parameters.
		return new DefaultClientWorklist(worklistId, clientWorklistId, agent, configuration, initialisationDate,
				revision, userAttributes);
	}

	/**
	 * @param respectAggregation whether the items are given as shown (groups aggregated if so
	 *            set), else all items with the grouping items
	 */
	@Override
	public IncrementalWorklist<ClientWorklistItem> createWorklistIncrementally(ClientWorklist worklist,
			boolean respectAggregation)
	{
		// Which list is used follows the flag, and the flag is passed on as well, together with
		// the worklist's own getAggregateGroups. The incremental worklist therefore receives both
		// the item form and the grouping setting.
		List<ClientWorklistItem> items = respectAggregation ? worklist.getWorklistItems()
				: worklist.getWorklistItemsFlat(true);
		return new DefaultIncrementalWorklist<>(worklist.getID(), worklist.getAgent(), items, worklist.getRevision(),
				worklist.getAggregateGroups(), respectAggregation, worklist.getUserAttributes());
	}

	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> createWorklistIncrementally(UUID id, QualifiedAgent agent,
			List<AdministrativeWorklistItem> items, WorklistRevision revision, boolean aggregateGroups,
			boolean respectAggregation, Map<String, String> userAttributes)
	{
		// A null items list becomes empty; the revision is passed whole here, unlike in
		// createAdministrativeWorklist.
		return new DefaultIncrementalWorklist<>(id, agent, null == items ? new ArrayList<>() : items, revision,
				aggregateGroups, respectAggregation, userAttributes);
	}

	@Override
	public WorklistRevision createWorklistRevision(long initialisationDate, long updateCount)
	{
		return new DefaultWorklistRevision(initialisationDate, updateCount);
	}

	@Override
	public WorklistUpdate createWorklistUpdate(UUID worklistId, WorklistRevision sourceRevision, long targetRevision,
			int maxPriority, Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates,
			Map<String, String> userAttributes)
	{
		// Map form: DefaultWorklistUpdate turns each entry into one WorklistItemUpdate.
		return new DefaultWorklistUpdate(worklistId, sourceRevision, targetRevision, maxPriority, itemUpdates,
				userAttributes);
	}

	@Override
	public WorklistUpdate createWorklistUpdate(UUID worklistId, WorklistRevision sourceRevision, long targetRevision,
			int maxPriority, Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates,
			Map<String, String> userAttributes)
	{
		// Collection form: DefaultWorklistUpdate keeps its own copy of the collection.
		return new DefaultWorklistUpdate(worklistId, sourceRevision, targetRevision, maxPriority, itemUpdates,
				userAttributes);
	}

	@Override
	public IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update)
	{
		return new DefaultIncrementalWorklistUpdate(update);
	}

	@Override
	public WorklistUpdateConfiguration createWorklistConfiguration(int updateModeThreshold,
			Map<Integer, Long> updateIntervals, int incrementalUpdateThreshold, Filter worklistFilter,
			Map<String, String> userAttributes)
	{
		return new DefaultWorklistUpdateConfiguration(updateModeThreshold, updateIntervals, incrementalUpdateThreshold,
				worklistFilter, userAttributes);
	}

	/**
	 * @return a configuration that pushes no updates, with the default incremental threshold
	 */
	@Override
	public WorklistUpdateConfiguration createPullWorklistConfiguration(Filter worklistFilter)
	{
		// With an update mode threshold of Integer.MAX_VALUE, only that exact priority reaches it.
		// A null interval map leaves the TreeMap empty, so getUpdateInterval finds no floor entry
		// and returns -1 for every priority. An incremental threshold of -1 selects the worklist
		// manager's default.
		return new DefaultWorklistUpdateConfiguration(Integer.MAX_VALUE, null, -1, worklistFilter, null);
	}

	/**
	 * @return a configuration that pushes the updates of all priorities with the interval, with
	 *         the default incremental threshold
	 */
	@Override
	public WorklistUpdateConfiguration createPushWorklistConfiguration(long updateInterval, Filter worklistFilter)
	{
		// A threshold of Integer.MIN_VALUE admits every priority. The single interval keyed at
		// Integer.MIN_VALUE is the floor entry for any priority, so priority 5 and priority -3
		// both get updateInterval from getUpdateInterval.
		return new DefaultWorklistUpdateConfiguration(Integer.MIN_VALUE,
				Collections.singletonMap(Integer.MIN_VALUE, updateInterval), -1, worklistFilter, null);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId,
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris)
	{
		return new DefaultEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration,
				executionManagerUris);
	}
}
